/*
 * Hosts the photo editor for an image whose background has been erased. It fills an ErasingArea
 * with the erased image and, when a background photo was chosen, puts that photo beneath it. It
 * then builds the footer buttons from the feature flags in Constants and applies GPUImage filters
 * to the selected image. It also handles the result of the eraser screen and the return to this
 * screen after it. Much of the state is static and shared with ErasingController, ErasingArea and
 * MagicEffect, and the lifecycle callbacks both read and reset it.
 */
package com.SytaRix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.SytaRix.Comp.WorkingArea;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import com.SytaRix.Help.Erasing.ErasingArea;
import com.SytaRix.Help.Erasing.ErasingController;
import com.SytaRix.Help.Miscellaneous.GPUImageGLSurfaceView;
import com.SytaRix.Help.Miscellaneous.MagicEffect;
import com.SytaRix.Model.Constants;

/**
 * Extends EditorExteActivity and works with fields it inherits, such as centerContainer, workArea,
 * dialog and the footer image views, which getImageViewByNumber finds by slot.
 */
public class  EditorActivity extends EditorExteActivity{
	
	/**
	 * Found in initView and given a reference back to this activity; every image, filter and erase
	 * step here goes through it.
	 */
	public ErasingArea erasingArea;
	/**
	 * Static, so it outlives this instance: it holds the last filter applied to the top image so
	 * that onResume can apply it again after an edit.
	 */
	static GPUImageFilter lastFilter;
	static int lastPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is assigned before super.onCreate, so the value is already set when the
		// inherited creation code runs.
		displayLayout = R.layout.activity_editor;
		super.onCreate(savedInstanceState);
	}	
	

	public void initView(){
		super.initView();
		// This runs after super.initView, so the inherited views are ready before the erasing area
		// is looked up.
		erasingArea = (ErasingArea) findViewById(R.id.eraserArea);
		erasingArea.setEditorExteActivity(this);
	}
	
	public void firstInitWindow(){
		super.firstInitWindow();
		// The erasing area gets the container's layout-param size, not its measured size.
		erasingArea.setCenterContainerHeight(EditorExteActivity.centerContainer.getLayoutParams().height);
		erasingArea.setCenterContainerWidth(EditorExteActivity.centerContainer.getLayoutParams().width);
		// With background choice 3, the background photo (allPaths[0], if there is one) is added
		// first and the erased image second, so index 0 holds the photo and the erased image is
		// drawn on top.
		if(ErasingController.CURRENT_BGD_SELECTED==3){
			ErasingArea.firstInit=true;
			centerContainer.setBackgroundResource(getResources().getIdentifier("empty_background", "drawable", getPackageName()));
			ErasingArea.lookAtLastValues=false;
			if(MagicEffect.allPaths[0]!=null&&!MagicEffect.allPaths[0].equals(""))
				erasingArea.addImage(MagicEffect.allPaths[0],WorkingArea.TYPE_PHOTO,null);
			erasingArea.addImage(ErasingController.getMyInstance().erasedImage,WorkingArea.TYPE_PHOTO,null);
			// If images is empty, get(0) throws and the rest of this block is skipped, so the
			// last-position values keep their old contents.
			try {
				erasingArea.currentImageId=erasingArea.images.get(0).id;
				if(erasingArea.images.get(0).path!=null)
					MagicEffect.selectedPath=erasingArea.images.get(0).path;
				// The centre, scale and angle of image 0 are stored as the last values, and
				// isImageSelected marks it as selected.
				ErasingArea.lastX=erasingArea.images.get(0).getCenterX();
				ErasingArea.lastY=erasingArea.images.get(0).getCenterY();
				ErasingArea.lastScaleX=erasingArea.images.get(0).getScaleX();
				ErasingArea.lastScaleY=erasingArea.images.get(0).getScaleY();
				ErasingArea.lastAngle=erasingArea.images.get(0).getAngle();

				ErasingArea.isImageSelected=true;
			} catch (Exception e) {
			}
		}else if(ErasingController.getMyInstance().erasedImage!=null){
			ErasingArea.lookAtLastValues=false;
			erasingArea.addImage(ErasingController.getMyInstance().erasedImage,WorkingArea.TYPE_PHOTO,null);
		}
		// The progress bar is hidden on every path through this method.
		progressBar.setVisibility(View.GONE);
		progressBar.clearAnimation();
	}
	
	public void initFooters(){		
		// loopStart is the next free footer slot and count is the number of buttons shown. For
		// example, with the filter on, formatCount 2, and only stickers and text: slots are filter
		// 0, formats 1 to 2, sticker 3, text 4, so count is 5.
		int loopStart=0;
		int count=0;
		
		// The filter button takes slot 0 only while isRunning is true and the scratch editor is
		// off.
		if(Constants.getInstance(getApplicationContext()).isRunning()&&!MagicEffect.scratchEditor){
			getImageViewByNumber(0,true).setImageResource(getResources().getIdentifier("icon_filter", "drawable", getPackageName()));
			getImageViewByNumber(0,true).setTag(MagicEffect.FILTER);
			getImageViewByNumber(0,true).setVisibility(View.VISIBLE);
			getImageViewByNumber(0,true).setOnClickListener(onFilterClickListener);
			count=1;
			loopStart=1;
			ErasingArea.isImageSelected=true;
			getImageViewByNumber(0,true).setAlpha(1.0f);
		}
		int filterSlots=loopStart;
		// This branch runs unless stickers, text and draw are all on; here each format gets its
		// own button.
		if(!(Constants.getInstance(getApplicationContext()).isStickers()&&Constants.getInstance(getApplicationContext()).isText()&&Constants.getInstance(getApplicationContext()).isDraw())){
			// Footer slot n takes formatResIDs entry n-filterSlots. When the filter button holds
			// slot 0, loopStart is 1, so format entry 0 goes into slot 1; else into slot 0.
			for(;loopStart<Constants.getInstance(getApplicationContext()).formatCount+filterSlots;loopStart++,count++){
				if(Constants.formatResIDs.get(loopStart-filterSlots).second==MagicEffect.ASPECT){
					// The aspect "a:b" becomes "a_b". For example, "4:3" looks up
					// icon_aspect_4_3_small, and if getIdentifier returns 0 it falls back to
					// icon_aspect_4_3.
					String aspectName=MagicEffect.CURRENT_ASPECT.split(":")[0]+"_"+MagicEffect.CURRENT_ASPECT.split(":")[1];
					int drawableId=getResources().getIdentifier("icon_aspect_"+aspectName+"_small", "drawable", getPackageName());
					if(drawableId==0){
						drawableId=getResources().getIdentifier("icon_aspect_"+aspectName, "drawable", getPackageName());
					}
					getImageViewByNumber(loopStart,true).setImageResource(drawableId);
				}else{
					getImageViewByNumber(loopStart,true).setImageResource(Constants.formatResIDs.get(loopStart-filterSlots).first);
				}
				// The tag records which format the button opens.
				getImageViewByNumber(loopStart,true).setTag(Constants.formatResIDs.get(loopStart-filterSlots).second);
				getImageViewByNumber(loopStart,true).setVisibility(View.VISIBLE);
				getImageViewByNumber(loopStart,true).setAlpha(1.0f);

			}
		}else{
			// with stickers, text and draw all shown, two or more format options share one footer button
			int countFormats=0;
			if(Constants.getInstance(getApplicationContext()).isBackground())
				countFormats++;
			if(Constants.getInstance(getApplicationContext()).isFrame())
				countFormats++;
			if(Constants.getInstance(getApplicationContext()).getAspects()!=null&&Constants.getInstance(getApplicationContext()).getAspects().size()>0)
				countFormats++;
			// With fewer than two format types active, they still get separate buttons, built the
			// same way as above.
			if(countFormats<2){
				for(;loopStart<Constants.getInstance(getApplicationContext()).formatCount+filterSlots;loopStart++,count++){
					if(Constants.formatResIDs.get(loopStart-filterSlots).second==MagicEffect.ASPECT){
						String aspectName=MagicEffect.CURRENT_ASPECT.split(":")[0]+"_"+MagicEffect.CURRENT_ASPECT.split(":")[1];
						int drawableId=getResources().getIdentifier("icon_aspect_"+aspectName+"_small", "drawable", getPackageName());
						if(drawableId==0){
							drawableId=getResources().getIdentifier("icon_aspect_"+aspectName, "drawable", getPackageName());
						}
						getImageViewByNumber(loopStart,true).setImageResource(drawableId);
					}else{
						getImageViewByNumber(loopStart,true).setImageResource(Constants.formatResIDs.get(loopStart-filterSlots).first);
					}
					getImageViewByNumber(loopStart,true).setTag(Constants.formatResIDs.get(loopStart-filterSlots).second);
					getImageViewByNumber(loopStart,true).setVisibility(View.VISIBLE);
					getImageViewByNumber(loopStart,true).setAlpha(1.0f);

				}
			}else{
				// One button is counted for every format together; it shows and is tagged with
				// formatResIDs entry 1, so that list needs at least two entries.
				count++;
				// The shared button stands for every format: the format dialogs show their choice on it.
				currentImage=getImageViewByNumber(loopStart,true);
				getImageViewByNumber(loopStart,true).setImageResource(Constants.formatResIDs.get(1).first);
				getImageViewByNumber(loopStart,true).setTag(Constants.formatResIDs.get(1).second);
				getImageViewByNumber(loopStart,true).setVisibility(View.VISIBLE);	
				getImageViewByNumber(loopStart,true).setAlpha(1.0f);
				loopStart++;
			}
		}
		// Stickers, text and draw follow the formats in that order, each taking the next slot.
		if(Constants.getInstance(getApplicationContext()).isStickers()){
			count++;
			getImageViewByNumber(loopStart,true).setImageResource(getResources().getIdentifier("icon_sticker", "drawable", getPackageName()));
			getImageViewByNumber(loopStart,true).setTag(MagicEffect.STICKERS);
			getImageViewByNumber(loopStart,true).setVisibility(View.VISIBLE);
			loopStart++;
		}
		if(Constants.getInstance(getApplicationContext()).isText()){
			count++;
			getImageViewByNumber(loopStart,true).setImageResource(getResources().getIdentifier("icon_text", "drawable", getPackageName()));
			getImageViewByNumber(loopStart,true).setTag(MagicEffect.TEXT);
			getImageViewByNumber(loopStart,true).setVisibility(View.VISIBLE);
			loopStart++;
		}
		// Draw is the last possible button, so loopStart is not advanced.
		if(Constants.getInstance(getApplicationContext()).isDraw()){
			count++;
			getImageViewByNumber(loopStart,true).setImageResource(getResources().getIdentifier("icon_draw", "drawable", getPackageName()));
			getImageViewByNumber(loopStart,true).setTag(MagicEffect.DRAW);
			getImageViewByNumber(loopStart,true).setVisibility(View.VISIBLE);
		}
		// The weight sum equals the number of buttons made visible above.
		mainMenuLayout.setWeightSum(count);
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the eraser changes the images. With two images, the old
		// background photo at index 0 is removed and the erased image is kept.
		if(requestCode==MagicEffect.ERASER_FIRST&&resultCode==RESULT_OK){
			if(erasingArea.images.size()==2)
				erasingArea.removeImage(erasingArea.images.get(0));
			switch(ErasingController.CURRENT_BGD_SELECTED){
			case 2:
				isBackgroundChanged=false;
				centerContainer.setBackgroundResource(getResources().getIdentifier("empty_background", "drawable", getPackageName()));
				break;
			// A new background photo is added at the end and the old first image is then moved
			// behind it. For example, [erased] becomes [erased, photo], then [photo], then [photo,
			// erased], so the photo stays at index 0 under the erased image.
			case 3:
				isBackgroundChanged=false;
				String [] allPaths=data.getStringArrayExtra("all_path");
				if(allPaths!=null&&allPaths.length>0){
					centerContainer.setBackgroundResource(getResources().getIdentifier("empty_background", "drawable", getPackageName()));
					ErasingArea.lookAtLastValues=false;
					erasingArea.addImage(allPaths[0],WorkingArea.TYPE_PHOTO,null);
					ErasingArea.Img prevImg=erasingArea.images.get(0);
					erasingArea.images.remove(0);
					erasingArea.images.add(prevImg);
				}
				break;
			}

		}
		// The flag is reset after every result, whatever its request code.
		ErasingController.CLICKED_ON_EDIT=false;
	}
	/**
	 * Marks the back option (slot 1) as selected. Slot 3 is fully opaque only with background
	 * choice 3 and is dimmed to half otherwise.
	 */
	public void firstSelection(){
		getImageViewByNumber(1,false).setImageResource(getResources().getIdentifier("icon_eraser_back_sel", "drawable", getPackageName()));
		getImageViewByNumber(2,false).setImageResource(getResources().getIdentifier("icon_eraser_front", "drawable", getPackageName()));
		ErasingController.CURRENT_SELECTED=0;
		if(ErasingController.CURRENT_BGD_SELECTED==3)
			getImageViewByNumber(3,false).setAlpha(1.0f);
		else
			getImageViewByNumber(3,false).setAlpha(0.5f);
	}
	/**
	 * Marks the front option as selected, enables slot 3 and selects the top image.
	 */
	public void secondSelection(){
		getImageViewByNumber(2,false).setImageResource(getResources().getIdentifier("icon_eraser_front_sel", "drawable", getPackageName()));
		getImageViewByNumber(1,false).setImageResource(getResources().getIdentifier("icon_eraser_back", "drawable", getPackageName()));
		ErasingController.CURRENT_SELECTED=1;
		getImageViewByNumber(3,false).setAlpha(1.0f);
		erasingArea.selectLastImage();
	}
	
	public void onPause() {
		super.onPause();
		// The open dialog is dismissed so it is not left showing after the activity pauses.
		if(dialog!=null){
			dialog.dismiss();
		}
	}
	
	public void setDialogClickListener(){
		dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					// yesNoChooseMeaning says what the yes button confirms: 0 leaves the editor,
					// and 1 clears the drawing.
					switch(yesNoChooseMeaning){
					case 0:
						MagicEffect.isStartedFromEditor=false;
						MagicEffect.backFromEditor=true;
						MagicEffect.resetToDefaults();
						workArea.removeAllImages();
						// Here dialog is the listener's parameter, which hides the activity field
						// of the same name.
						if(dialog!=null)
							dialog.dismiss();

						// CLEAR_TOP returns to a MainActivity already on the back stack, and the
						// shared editor state is reset first.
						Intent intent=new Intent(EditorActivity.this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						finish();
						startActivity(intent);
						break;
					case 1:
						// CLEAR mode with a transparent colour wipes the drawing canvas; the path,
						// paint and undo lists are then emptied, so undo and redo are shown as
						// disabled.
						workArea.mCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
						workArea.paths.clear();
						workArea.paints.clear();
						workArea.undonePaints.clear();
						workArea.undonePaths.clear();
						toolOption4.setImageResource(getResources().getIdentifier("icon_undo_button_disabled", "drawable", getPackageName()));
						toolOption5.setImageResource(getResources().getIdentifier("icon_redo_button_disabled", "drawable", getPackageName()));
						workArea.setDraw();
						workArea.invalidate();
						// Both lists were just cleared, so the trash button, which sits in the
						// slot after the draw options, is shown as disabled.
						if(workArea.undonePaths.size()==0&&workArea.paths.size()==0)
							getImageViewByNumber(Constants.drawResIDs.size(),false).setImageResource(getResources().getIdentifier("icon_trash_disabled", "drawable", getPackageName()));

						workArea.setDraw();
						// The selection highlight goes back to the brush (slot 1) or the eraser
						// (slot 3), whichever workArea.eraser says.
						if(!workArea.eraser){
							getImageViewByNumber(3,false).setBackgroundColor(Color.TRANSPARENT);
							getImageViewByNumber(1,false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
						}
						else{
							getImageViewByNumber(1,false).setBackgroundColor(Color.TRANSPARENT);
							getImageViewByNumber(3,false).setBackgroundResource(getResources().getIdentifier("sub_footer_btn_selected", "drawable", getPackageName()));
						}
						break;
					}
				}
			}
		};
	}
	public void onResume() {
		super.onResume();
		// Unless the user changed the background, choices 2 and 3 get the empty background again
		// after each resume.
		if(!isBackgroundChanged&&(ErasingController.CURRENT_BGD_SELECTED==2||ErasingController.CURRENT_BGD_SELECTED==3))
			centerContainer.setBackgroundResource(getResources().getIdentifier("empty_background", "drawable", getPackageName()));
		// After returning from an edit, the top image takes the new erased bitmap. nativeBitmap
		// keeps an unfiltered copy so that later filters start from it.
		if(ErasingController.BACK_FROM_EDIT&&!MagicEffect.scratchEditor){
			ErasingArea.Img last=erasingArea.getLastImage();
			last.b=ErasingController.getMyInstance().erasedImage;
			last.nativeBitmap=last.b.copy(last.b.getConfig(), true);
			last.drawable=new BitmapDrawable(getResources(),last.b);
			ErasingController.BACK_FROM_EDIT=false;
			// lastFilter and lastPosition are static, so a filter chosen in an earlier instance of
			// this activity is applied here too.
			if(lastFilter!=null){
				erasingArea.selectLastImage();
				setImageWithFilter(getApplicationContext(), lastFilter, lastPosition);
			}
			// The window goes back to full screen and the soft keyboard is hidden if a view has
			// focus.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			View v=getCurrentFocus();
			if(v!=null)
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
			// A running timer callback is stopped and its cursor image is removed from the work
			// area.
			if(customHandler!=null){
				customHandler.removeCallbacks(updateTimerThread);
				workArea.removeLastImageByType(WorkingArea.TYPE_CURSOR);
			}
		}
	}
	public void setImageWithFilter(Context context,GPUImageFilter filter,int filterPosition){
		// Does nothing unless an image is selected.
		if(erasingArea.isImageSelected()){
			ErasingArea.Img selectedImage=erasingArea.getSelectedImage();
			Bitmap myBitmap;
			// The first time, the current bitmap is kept as nativeBitmap. Each later filter works
			// on a copy of nativeBitmap, so filters replace one another rather than stacking.
			if(selectedImage.nativeBitmap==null){
				myBitmap=selectedImage.b.copy(selectedImage.b.getConfig(), true);
				selectedImage.nativeBitmap=selectedImage.b.copy(selectedImage.b.getConfig(), true);
			}
			else
				myBitmap=selectedImage.nativeBitmap.copy(selectedImage.nativeBitmap.getConfig(), true);
			Matrix flip=new Matrix();	        	
			// The image's flip flags are applied again to the working copy before filtering;
			// preScale(-1,1) mirrors it left to right and (1,-1) top to bottom.
			if(selectedImage.isFlipX()){
				flip.preScale(-1.0f, 1.0f);
				myBitmap=Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), flip, true);
			}
			if(selectedImage.isFlipY()){
				Matrix flipM=new Matrix();
				flipM.preScale(1.0f, -1.0f);
				myBitmap=Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), flipM, true);
			}
			// The shared flag is set so the area keeps its last position values while the bitmap
			// is swapped.
			WorkingArea.lookAtLastValues=true;
			GPUImage imageProc=new GPUImage(context);
			// The GPUImage instance gets its own new surface view from this package.
			imageProc.setGLSurfaceView(new GPUImageGLSurfaceView(context));
			imageProc.setImage(myBitmap);
			imageProc.setFilter(filter);
			selectedImage.b=imageProc.getBitmapWithFilterApplied();
			selectedImage.filterPosition=filterPosition;
			selectedImage.drawable=new BitmapDrawable(getResources(),selectedImage.b);
			// Only a filter on the top image is remembered, for onResume to apply again.
			if(selectedImage==erasingArea.getLastImage()){
				lastFilter=filter;
				lastPosition=filterPosition;
			}
			erasingArea.invalidate();
			// The working copy is recycled once the filtered bitmap has been taken from GPUImage.
			myBitmap.recycle();
		}
	}
	View.OnClickListener onFilterClickListener=new View.OnClickListener() {

		// Highlights the tapped button, switches the main type to FILTER and marks an image as
		// selected. The filter list opens only if the button is above half opacity and the area
		// reports a selected image.
		public void onClick(View v) {
			refreshAlloptions(MagicEffect.FILTER);
			((ImageView)findViewById(v.getId())).setBackgroundResource(getResources().getIdentifier("footer_btn_selected", "drawable", getPackageName()));
			EditorExteActivity.currentMainType=MagicEffect.FILTER;
			changeMainType(EditorExteActivity.currentMainType);
			ErasingArea.isImageSelected=true;
			if(v.getAlpha()>0.5f&&erasingArea.isImageSelected())
				showRecView3();
		}
	};
	
	protected void stopSelf(){

		// memoryClean makes sure the images are removed only once, even if stopSelf is called
		// again.
		if(!memoryClean){
			if(erasingArea!=null)
				erasingArea.removeAllImages();
			memoryClean=true;
		}
	}
}
