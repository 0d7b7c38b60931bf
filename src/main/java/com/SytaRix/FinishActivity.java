/*
 * Shows the finished image held in MagicEffect.finishBitmap and lets the user share it to an app,
 * save it to storage, go back or start a new image. The share options hand the bitmap to the
 * ShareManager singleton. The save option first checks the storage permission, then runs InitTask,
 * which writes the file off the UI thread. While that task runs, taskExecute blocks the option
 * buttons. Ad manager callbacks swap the banner and native views, and closing a Back-placement
 * interstitial finishes the activity unless isShareDone marks that the ad followed a share.
 */
package com.SytaRix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.SytaRix.Help.Miscellaneous.AndroidFileIO;
import com.SytaRix.Help.Miscellaneous.FileIO;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Help.Miscellaneous.Resources;
import com.SytaRix.Help.Miscellaneous.SingleMediaScanner;
import com.SytaRix.Help.share.ShareManager;
import com.SytaRix.Manager.WebelinxAdManager;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Registers itself as the listener for both share-task results and ad events, so the share and ad
 * singletons call back into this activity.
 */
public class FinishActivity extends Activity implements ShareManager.IShareTaskStatus, WebelinxAdManager.AdManagerListener {

	/**
	 * A rotating image used as a busy indicator while InitTask runs. It is hidden again in
	 * onPostExecute.
	 */
	public ImageView progressBar;
	RelativeLayout Container;
	private RelativeLayout NativeHolder;
	/**
	 * A copy of the last saved bitmap. It is recycled in onStop only when the activity is
	 * finishing.
	 */
	Bitmap shareBitmap;
	Button backBtn, newBtn;
	ImageLoader imageLoader;
	/**
	 * Holds the file returned by the last save, or null when that save failed.
	 */
	File shareImage;
	String myName;
	public boolean backFromShare = true;
	ImageView finishIV;
	/**
	 * True from onPreExecute until onPostExecute or onCancelled. While it is true, taps on the six
	 * option buttons are ignored; onResume also clears it.
	 */
	boolean taskExecute = false;
	/**
	 * Set when an interstitial is shown after a share, so that the next onInterstitialClose clears
	 * it instead of finishing the activity.
	 */
	boolean isShareDone = false;
	/**
	 * Once a native ad is displayed, this keeps onBannerLoaded from showing the banner again.
	 */
	private boolean nativeLoaded = false;
	private RelativeLayout BannerHolder;
	private boolean isInterstitialShow;
	/**
	 * Set after a successful save. It selects the after-save message in the New dialog.
	 */
	private boolean isSavedMsg = false;
	
	RelativeLayout nativeAdHolder;
	LinearLayout mainOpt;
	ImageView mainOpt1, mainOpt2, mainOpt3, mainOpt4, mainOpt5, mainOpt6;
	/**
	 * Static reference registered through setEditor. It is stopped and finished when the user
	 * confirms creating a new image.
	 */
	static EditorExteActivity editorExteActivity;
	/**
	 * The same code serves the runtime permission request and the return from the app settings
	 * screen.
	 */
	static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish);
		
		if (WebelinxAdManager.getInstance() == null){
			new WebelinxAdManager(getApplicationContext(), false);
		}
		
		// The banner holder must be found before initImageLoader runs, because that method ends by
		// adding the banner to it through initBannerAM.
		BannerHolder = (RelativeLayout) findViewById(R.id.adView);
		NativeHolder = (RelativeLayout) findViewById(R.id.native_ad_holder);
		
			initView();
			initImageLoader();
		
		// Done after the creation step above, so a manager made here also receives this activity
		// as its listener.
		if (WebelinxAdManager.getInstance() != null){
			WebelinxAdManager.getInstance().setAdManagerListener(this);
		}
		
		isInterstitialShow = false;
	}
	
	/**
	 * Configures the shared ImageLoader with disk caching, exact stretched scaling, a weak memory
	 * cache and RGB_565 bitmaps (2 bytes per pixel instead of 4). It then adds the banner.
	 */
	private void initImageLoader() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(options)
				.memoryCache(new WeakMemoryCache()).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		initBannerAM();
	}
	
	/**
	 * Adds the ad manager's banner to BannerHolder. If the layout has no adView holder, nothing
	 * happens.
	 */
	private void initBannerAM() {
		if (BannerHolder != null) {
			if (WebelinxAdManager.getInstance() != null) {
				BannerHolder.addView(WebelinxAdManager.getInstance()
						.getBanner(this));
			} else {
				BannerHolder = (RelativeLayout) findViewById(R.id.adView);
				BannerHolder.removeAllViews();
				if (WebelinxAdManager.getInstance() != null) {
					BannerHolder.addView(WebelinxAdManager.getInstance()
							.getBanner(this));
				}
			}
		}
	}

	public static void setEditor(EditorExteActivity editor) {
		editorExteActivity = editor;
	}

	public void initView() {
		nativeAdHolder = (RelativeLayout) findViewById(R.id.native_ad_holder);
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		// The background is looked up by the resource name "bg" at runtime. getIdentifier returns
		// 0 when no such drawable exists, and a resource id of 0 clears the background.
		rootLayout.setBackgroundResource(getResources().getIdentifier("bg", "drawable", getPackageName()));
		progressBar = (ImageView) findViewById(R.id.progressBar);
		Container = (RelativeLayout) findViewById(R.id.Container);
		progressBar.setVisibility(View.GONE);

		finishIV = (ImageView) findViewById(R.id.finishImageView);
		finishIV.setImageBitmap(MagicEffect.finishBitmap);
		
		// Tapping the preview only moves focus onto it.
		finishIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishIV.setFocusable(true);
				finishIV.setFocusableInTouchMode(true);
				finishIV.requestFocus();
			}
		});

		newBtn = (Button) findViewById(R.id.buttonNew);
		backBtn = (Button) findViewById(R.id.buttonBack);
		newBtn.setOnClickListener(buttonClickListener);
		backBtn.setOnClickListener(buttonClickListener);
		
		mainOpt = (LinearLayout) findViewById(R.id.mainManuLayout);
		mainOpt1 = (ImageView) findViewById(R.id.mainOption1);
		mainOpt2 = (ImageView) findViewById(R.id.mainOption2);
		mainOpt3 = (ImageView) findViewById(R.id.mainOption3);
		mainOpt4 = (ImageView) findViewById(R.id.mainOption4);
		mainOpt5 = (ImageView) findViewById(R.id.mainOption5);
		mainOpt6 = (ImageView) findViewById(R.id.mainOption6);
		
		// The loop bounds 1 to 6 must match the six option fields. getImageViewByNumber returns
		// null for any other number, and setting a listener on null would throw.
		for (int i = 1; i < 7; i++) {
			ImageView image = getImageViewByNumber(i);
			image.setOnClickListener(mainButtonClickListener);
		}
	}
	
	/**
	 * Runs on the thread pool executor, so the save is not queued behind other AsyncTasks on the
	 * serial executor. doInBackground ignores the params, so null is passed.
	 */
	private void saveAs() {
		new InitTask(R.id.mainOption5).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);
	}

	/**
	 * Saves at once when write access is already granted. Otherwise it asks, and the result
	 * arrives in onRequestPermissionsResult.
	 */
	public void checkPermissionAndRun() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					REQUEST_EXTERNAL_STORAGE_CODE);
		} else {
			saveAs();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Only the first result is read because one permission is requested. An empty array, as
		// when the request is interrupted, does nothing.
		if (grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				switch (requestCode) {
				case REQUEST_EXTERNAL_STORAGE_CODE:
					saveAs();
					break;
				}
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				switch (requestCode) {
				case REQUEST_EXTERNAL_STORAGE_CODE:
					// A rationale is available when the user denied but can still be asked, so Yes
					// requests again. Otherwise the dialog offers the app settings screen instead.
					if (ActivityCompat
							.shouldShowRequestPermissionRationale(
									this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FinishActivity.this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_gallery));
						builder.setPositiveButton(getString(R.string.yes), new Dialog.OnClickListener(){
							
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat
								.requestPermissions(
										FinishActivity.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										REQUEST_EXTERNAL_STORAGE_CODE);
							}
						});
						builder.setNegativeButton(getString(R.string.no), new Dialog.OnClickListener(){
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
						builder.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								FinishActivity.this);
						builder.setTitle(getString(R.string.permission_denied));
						builder.setMessage(getString(R.string.permission_storage_gallery_settings));
						builder.setPositiveButton(
								getString(R.string.goToSettings),
								new Dialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Opens this package's details screen. The return lands in
										// onActivityResult under the same request code, and there
										// the permission is checked again.
										Intent intent = new Intent(
												android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										intent.setData(Uri.fromParts(
												"package", getPackageName(),
												null));
										startActivityForResult(intent,
												REQUEST_EXTERNAL_STORAGE_CODE);

									}
								});
						builder.setNegativeButton(getString(R.string.cancel),
								new Dialog.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

									}
								});
						builder.show();
					}
				}
			}
		}
	}
	
	/**
	 * If the Back interstitial is shown, finishing is left to onInterstitialClose. If showAd
	 * returns false, the activity finishes at once.
	 */
	@Override
	public void onBackPressed() {
		MagicEffect.LOADING = false;
		MagicEffect.backFromFinish = true;
		if (WebelinxAdManager.getInstance() != null){
			if (!WebelinxAdManager.getInstance()
					.showAd(getString(R.string.Back))){
				this.finish();
			}
		}
	}
	
	/**
	 * Maps 1 to 6 onto mainOpt1 to mainOpt6 and returns null for any other number.
	 */
	public ImageView getImageViewByNumber(int number) {
		ImageView result = null;
		switch (number) {
		case 1:
			result = mainOpt1;
			break;
		case 2:
			result = mainOpt2;
			break;
		case 3:
			result = mainOpt3;
			break;
		case 4:
			result = mainOpt4;
			break;
		case 5:
			result = mainOpt5;
			break;
		case 6:
			result = mainOpt6;
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Ignored while a save task runs. Options 1 to 4 share to one fixed app package, option 6
	 * shares without a package list, and option 5 starts the permission-checked save.
	 */
	View.OnClickListener mainButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!taskExecute) {
				mainOpt.setFocusable(true);
				mainOpt.setFocusableInTouchMode(true);
				mainOpt.requestFocus();
				// The manager is initialised again on every tap, so each share uses the current
				// finish bitmap and the link, message and title strings.
				ShareManager.getInstance().initShareManager(FinishActivity.this, MagicEffect.finishBitmap, getString(R.string.link), getString(R.string.message), getString(R.string.title));
				switch (v.getId()) {
				case R.id.mainOption1:
					ShareManager.getInstance().shareViaSocialNetworks(new String[] { "com.instagram.android" });
					break;
				case R.id.mainOption2:
					ShareManager.getInstance().shareViaSocialNetworks(new String[] { "com.twitter.android" });
					break;
				case R.id.mainOption3:
					ShareManager.getInstance().shareViaSocialNetworks(new String[] { "com.facebook.katana" });
					break;
				case R.id.mainOption4:
					ShareManager.getInstance().shareViaSocialNetworks(new String[] { "com.google.android.apps.plus" });
					break;
				case R.id.mainOption5:
					checkPermissionAndRun();
					break;
				case R.id.mainOption6:
					ShareManager.getInstance().shareViaSocialNetworks();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * OnClickListener for buttons of this activity
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (v.getId() == R.id.buttonBack) {
				onBackPressed();
			} else if (v.getId() == R.id.buttonNew) {
				MagicEffect.LOADING = false;
				mainOpt.setFocusable(true);
				mainOpt.setFocusableInTouchMode(true);
				mainOpt.requestFocus();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FinishActivity.this);
				// After a save, a different message is shown; both use the same Yes and No buttons
				// and the same handler.
				if (isSavedMsg == false) {
					builder.setMessage(getString(R.string.CreateNewImageMessage))
							.setPositiveButton(getString(R.string.CreateNewImageYes),
											dialogClickListener)
							.setNegativeButton(
									 getString(R.string.CreateNewImageNo),
									dialogClickListener).show();
				} else {
					builder.setMessage(getString(R.string.ExitAfterSaveMessage))
					 	   .setPositiveButton(getString(R.string.CreateNewImageYes),
					 	   						dialogClickListener)
						   .setNegativeButton(getString(R.string.CreateNewImageNo),
					 			 				dialogClickListener).show();
				}
			}
		}
	};
	/**
	 * Dialog's OnClickListener for AlertDialog of Create button press
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button does anything; the negative button just dismisses the
			// dialog.
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (editorExteActivity != null) {
					editorExteActivity.stopSelf();
					editorExteActivity.finish();
				} 
				
				// Shared editing state is reset before MainActivity is started. MainActivity is
				// started only when Resources.isMultiDerivats is false.
				MagicEffect.resetToDefaults();
				    if (!Resources.isMultiDerivats){
				    	Intent intent = new Intent(FinishActivity.this, MainActivity.class);
						startActivity(intent);
				    }
				MagicEffect.getInstance().clearAllBitmaps();
				 
				// The same ad-then-finish pattern as onBackPressed: the activity finishes here
				// only when no Back ad is shown.
				if (WebelinxAdManager.getInstance() != null ){
					if (!WebelinxAdManager.getInstance().showAd(getString(R.string.Back))){
						FinishActivity.this.finish();
					}
				}
				
				break;
			}
		}
	};
		
		/**
		 * Returns null when there is no finish bitmap and the image view holds no bitmap
		 * drawable, or when writing the file fails. The finish bitmap is copied so that
		 * recycling the local bitmap below leaves the shared one intact.
		 */
		public File saveImage(boolean isShareImage) {

			Bitmap bitmap;

			if (MagicEffect.finishBitmap != null) {
				bitmap = MagicEffect.finishBitmap.copy(MagicEffect.finishBitmap.getConfig(),
						true);
			} else {
				try {
					bitmap = ((BitmapDrawable) finishIV.getDrawable())
							.getBitmap();
				} catch (Exception e) {
					return null;
				}
				if (bitmap == null) {
					return null;
				}
			}

			FileIO fileIO = new AndroidFileIO(this);
			String filename = "";
			try {
				// Share images reuse one fixed hidden name, so each share overwrites the last.
				// Saved images are named by the current millisecond count plus ".png", so each
				// save makes a new file.
				if (isShareImage) {
					filename = ".share.jpg";
				} else {
					filename = System.currentTimeMillis() + ".png";
				}
				myName = filename;
				OutputStream out = fileIO.writeFile(filename);
				// PNG is lossless, so the quality argument 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				new SingleMediaScanner(this, fileIO.returnFile(filename));
				// The copy is taken before recycle, so shareBitmap stays usable after the local
				// bitmap is released.
				shareBitmap = bitmap.copy(bitmap.getConfig(), true);
				bitmap.recycle();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			// The file is resolved again by name once it has been written.
			return fileIO.returnFile(filename);
		}
		
	/**
	 * Its work is chosen by the view id: only mainOption5 does any work, and the task returns true
	 * either way. An empty textForToast means no toast is shown.
	 */
	public class InitTask extends AsyncTask<Boolean, Void, Boolean> {
		String textForToast = "";
		int id;

		public InitTask(int id) {
			this.id = id;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// saveImage runs here on a worker thread. A null result leaves textForToast empty and
			// isSavedMsg unchanged.
			if (id == R.id.mainOption5) {
				shareImage = FinishActivity.this.saveImage(false);
				if (shareImage != null) {
					textForToast = getString(R.string.ImageSavedToGalleryMessage);
					isSavedMsg = true;
				}
			}

			return true;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so taskExecute is set before the save
			// starts.
			taskExecute = true;
			progressBar.setVisibility(View.VISIBLE);
			Animation myRotation = AnimationUtils.loadAnimation(FinishActivity.this,
					R.anim.rotate_picture);
			// A repeat count of 20 plays the rotation 21 times in all. The animation then stops
			// even if the save is still running.
			myRotation.setRepeatCount(20);
			progressBar.startAnimation(myRotation);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressBar.setVisibility(View.GONE);
			progressBar.clearAnimation();
			// The toast appears only when the save succeeded, because only then is the text set.
			if (!textForToast.equals(""))
				Toast.makeText(getApplicationContext(), textForToast,
						Toast.LENGTH_SHORT).show();
			taskExecute = false;
		}

		@Override
		protected void onCancelled() {
			// After a cancel, onPostExecute is not called, so the busy flag is cleared here
			// instead.
			taskExecute = false;
			backFromShare = true;
		}

	}
	
	@Override
	protected void onDestroy() {
		if (shareImage != null) {
			shareImage = null;
		}
		// The holder's first child is cast to AdView and destroyed to release the banner.
		if (BannerHolder.getChildCount() > 0) {
			// Destroy the AdView.
			((AdView) BannerHolder.getChildAt(0)).destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, which sets this flag back to true.
		WebelinxAdManager.inApp = false;
	}

	/**
	 * Both isSuccess and origin are ignored. A Back interstitial is tried, and if one is shown,
	 * isShareDone stops its close from finishing the activity.
	 */
	@Override
	public void onShareTaskFinished(boolean isSuccess, String origin) {
		if(WebelinxAdManager.getInstance() != null){
			if (WebelinxAdManager.getInstance().showAd(getString(R.string.Back))) {
				isShareDone = true;
			}
		}
	}
	
	@Override
	public void onInterstitialShow(String placementName) {
		isInterstitialShow = true;
		MagicEffect.backFromFinish = true;
	}

	@Override
	public void onInterstitialClose(String placementName) {
		// After a back press, isShareDone is false and the placement matches Back (compared
		// ignoring case), so the activity finishes. After a share, the flag is only cleared and
		// the user stays here.
		if (!isShareDone) {
			if(placementName.equalsIgnoreCase(getString(R.string.Back))){
				this.finish();
			}
		} else{
			isShareDone=false;
		}
	}

	/**
	 * A click on the native ad requests a fresh native ad.
	 */
	@Override
	public void onNativeClicked() {
		if(WebelinxAdManager.getInstance() != null){
			WebelinxAdManager.getInstance().getNativeAd();
		}
	}
	
	@Override
	public void onNativeLoaded(UnifiedNativeAd unifiedNativeAd) {
		// When no ad arrives, the native holder is hidden. The banner's visibility is left
		// unchanged.
		if (unifiedNativeAd == null || NativeHolder == null){
			if (NativeHolder != null){
				NativeHolder.setVisibility(RelativeLayout.GONE);
			}
			Log.v("NATIVE_TEST", "object NOT received");
		} else {
			// A native ad replaces the banner: the banner holder is hidden, and nativeLoaded keeps
			// it hidden when later banners load.
			nativeLoaded = true;
			BannerHolder.setVisibility(View.GONE);
			UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
					.inflate(R.layout.native_ad, null);

			// Set other ad assets.
			adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
			adView.setMediaView((MediaView) adView.findViewById(R.id.contentad_image));
			adView.setBodyView(adView.findViewById(R.id.contentad_body));
			adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));

			((TextView) adView.getHeadlineView()).setText(reformatText(unifiedNativeAd.getHeadline(), 30));
			((TextView) adView.getBodyView()).setText(reformatText(unifiedNativeAd.getBody(), 90));
			((TextView) adView.getCallToActionView())
			.setText(reformatText(unifiedNativeAd.getCallToAction(), 15));
			
			// Register the view used for each individual asset.
			adView.setNativeAd(unifiedNativeAd);
			NativeHolder.removeAllViews();
			NativeHolder.setVisibility(RelativeLayout.VISIBLE);
			NativeHolder.addView(adView);
			Log.v("NATIVE_TEST", "object received"); 
		}
	}
	
	/**
	 * Cuts text longer than the limit and appends "...". For example, 35 characters with a limit
	 * of 30 gives the first 30 characters plus "...", 33 characters in all. Text of exactly 30 is
	 * returned unchanged, and null becomes "".
	 */
	public CharSequence reformatText(CharSequence text, int maxCharactersAllowed) {
		if (text != null) {
			if (text.length() > maxCharactersAllowed) {
				return text.subSequence(0, maxCharactersAllowed) + "...";
			} else {
				return text;
			}
		} else {
			return "";
		}
	}

	/**
	 * Replaces the clicked banner with a fresh one from the ad manager. Nothing happens when the
	 * holder is empty.
	 */
	@Override
	public void onBannerClicked() {
		if (BannerHolder != null
				&& BannerHolder.getChildCount() > 0) {
			((AdView) BannerHolder.getChildAt(0)).destroy();
			BannerHolder.removeAllViews();
			if (WebelinxAdManager.getInstance() != null) {
				BannerHolder.addView(WebelinxAdManager.getInstance()
						.getBanner(FinishActivity.this));
			}
		}
	}
	@Override
	public void onBannerLoaded() {
		// Shows the banner only while no native ad is displayed.
		if (BannerHolder != null
				&& nativeLoaded == false) {
			BannerHolder.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onBannerFailedToLoad() {
		if (BannerHolder != null) {
			BannerHolder.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    if ((requestCode == ShareManager.SHARE_ANY_REQUEST) || (requestCode == ShareManager.SHARE_APP_REQUEST)) {
	            backFromShare = true;
	    }
		// On return from the settings screen with write access now granted, the save starts
		// without another tap.
		if ((requestCode == REQUEST_EXTERNAL_STORAGE_CODE) && (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
			saveAs();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		backFromShare = true;
		// Clearing the flag here re-enables the option buttons on every resume, even if a save
		// task is still running.
		taskExecute=false;
		ShareManager.getInstance().onResume();
		WebelinxAdManager.inApp = true;
		if (WebelinxAdManager.getInstance() != null) {
			WebelinxAdManager.getInstance().setAdManagerListener(this);
			// A new native ad is requested on every resume. Its result arrives in onNativeLoaded.
			WebelinxAdManager.getInstance().getNativeAd();
		}
		
		if (BannerHolder == null){
			BannerHolder = (RelativeLayout) findViewById(R.id.adView);
			BannerHolder.removeAllViews();
			if (WebelinxAdManager.getInstance() != null) {
				BannerHolder.addView(WebelinxAdManager.getInstance()
						.getBanner(this));
			}
		}
		
		if (isInterstitialShow) {
			isInterstitialShow = false;
				}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	        
	        // The bitmap is recycled only when the activity is finishing. A stop caused by opening
	        // a share target keeps it.
	        if(isFinishing()){
	        	if (shareBitmap != null) {
					shareBitmap.recycle();
					shareBitmap = null;
				}
	        }
	}
}
