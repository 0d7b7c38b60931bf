/*
 * Builds the lists of grid items (MyGridInfo) that the editing tools show, such as aspects,
 * colors, frames, backgrounds, brush and eraser sizes, filters and stickers, mostly by looking up
 * drawables by name pattern, and turns some of those lists into thumbnail bitmaps. getSourcePhotos
 * and checkSettingsConfiguration store the Context that listRaw, proveri and
 * populateBitmapArrayByTypeForAdapter later read, so one of those two must run first on an
 * instance. listRaw refills the shared resources and names lists from R.drawable fields with a
 * given prefix, and the frame, background, sticker and checking code read those lists right after
 * each call. checkSettingsConfiguration builds a text report of missing drawables, unparsable
 * colors and unloadable fonts for the enabled features.
 */
package com.SytaRix.Help.Miscellaneous;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import com.SytaRix.Comp.MyGridInfo;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;
import com.SytaRix.Model.Constants;
import com.SytaRix.Model.Font;
import com.SytaRix.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

public class Resources {
	public static boolean isMultiDerivats=false;
	/**
	 * Parallel to names: after listRaw, index i holds the drawable id of the field name at index i
	 * of names.
	 */
	public ArrayList<Integer> resources = new ArrayList<Integer>();
	public ArrayList<String> names = new ArrayList<String>();
	Context context;
	/**
	 * Replaced by a new list on each generateColors call.
	 */
	ArrayList<Integer> colors;
	
	/**
	 * Unknown types give an empty list, and any exception is printed and the items built so far
	 * are returned. The reverse at the end undoes each branch's own reverse, so those branches
	 * return items in generation order, while the frame, texture, filter and sticker branches come
	 * out reversed from how they were added.
	 */
	public ArrayList<MyGridInfo> getSourcePhotos(int type,Context c,boolean simple)
	{
		ArrayList<MyGridInfo> list=new ArrayList<MyGridInfo>();
		this.context=c;

		try {
					if (type==MagicEffect.ASPECT) {
						for (String string : Constants.getInstance(c).getAspects()) {
							// Turns an aspect such as "16:9" into "16_9"; a value without a colon
							// throws, and the outer catch then ends the whole method.
							String name=string.split(":")[0]+"_"+string.split(":")[1];
							MyGridInfo i=new MyGridInfo();
							int res=c.getResources().getIdentifier("aspect_"+name  , "drawable",c.getPackageName());
							// getIdentifier returns 0 when no drawable has that name, so the
							// icon_aspect_ name is tried next; if that is also absent, resource
							// stays 0.
							if(res==0){
								
									res=c.getResources().getIdentifier("icon_aspect_"+name  , "drawable", c.getPackageName());
									i.resourceName="icon_aspect_"+name;
							}else{
								i.resourceName="aspect_"+name;
							}
							
							i.resource=res;
							// The returned message is discarded here; the call needs the context
							// stored above.
							proveri(i.resourceName);
							i.type=MagicEffect.ASPECT;
							i.value=string;
							list.add(i);
						}
						Collections.reverse(list);
						
						
					} 
					else
						if(type==MagicEffect.COLOR || type==MagicEffect.DRAW_COLOR){
							for (Integer cc : generateColors()) {
								MyGridInfo i=new MyGridInfo();
								i.color=cc;
								i.hasColor=true;
								i.type=MagicEffect.COLOR;
								list.add(i);
							}
							
							Collections.reverse(list);
							
						}
					else if (type==MagicEffect.FRAME) 
					{
						String aspect=MagicEffect.CURRENT_ASPECT;
						
						listRaw("icon_frame_pattern_");
						// Walks icon numbers from the count down to 1 and keeps only numbers that
						// also have a frame drawable for the current aspect, e.g. with aspect
						// "4:3" and three icons it tries frame_pattern_4_3_3, _2 and _1.
						for (int i=resources.size()-1;i>=0;i--)
						{
							int rr=i+1;
							int res=c.getResources().getIdentifier("frame_pattern_"+aspect.split(":")[0]+"_"+aspect.split(":")[1]+"_"+rr , "drawable",c.getPackageName());
							if(res>0){
								int rednibroj=names.indexOf("icon_frame_pattern_"+rr);
								
								MyGridInfo info=new MyGridInfo();
								info.resource=resources.get(rednibroj);
								info.value=names.get(rednibroj);
								// The number is parsed from the name's suffix, e.g.
								// "icon_frame_pattern_12" gives 12.
								info.redniBroj=Integer.parseInt(names.get(rednibroj).substring("icon_frame_pattern_".length(), names.get(rednibroj).length()));
								info.type=MagicEffect.FRAME;
								list.add(info);
							}
						}
						
						
						listRaw("icon_frame_default_");
						for (int i=resources.size()-1;i>=0;i--)
						{
							int rr=i+1;
							int res=c.getResources().getIdentifier("frame_default_"+aspect.split(":")[0]+"_"+aspect.split(":")[1]+"_"+rr , "drawable",c.getPackageName());
							if(res>0){
								int rednibroj=names.indexOf("icon_frame_default_"+rr);
								MyGridInfo info=new MyGridInfo();
								info.resource=resources.get(rednibroj);
								info.value=names.get(rednibroj);
								info.redniBroj=Integer.parseInt(names.get(rednibroj).substring("icon_frame_default_".length(), names.get(rednibroj).length()));
								info.type=MagicEffect.FRAME;
								list.add(info);
							}
						}
					
						// Added last, so after the final reverse the order is no_frame, then
						// default frames ascending, then pattern frames ascending.
						MyGridInfo a= new MyGridInfo();
						a.resource=c.getResources().getIdentifier("no_frame"  , "drawable" ,c.getPackageName());
						a.value="no_frame";
						a.type=MagicEffect.FRAME;
						
						list.add(a);
					}
					else if(type==MagicEffect.BACKGROUND && simple)
					{
						if (simple) {
							for (Integer cc : generateColors()) {
								MyGridInfo i=new MyGridInfo();
								i.color=cc;
								i.hasColor=true;
								i.type=MagicEffect.COLOR;
								list.add(i);
							}
							Collections.reverse(list);
							
						}

						
					}
					else if(type==MagicEffect.BACKGROUND )
					{
						if (simple) {
							for (Integer cc : generateColors()) {
								MyGridInfo i=new MyGridInfo();
								i.color=cc;
								i.hasColor=true;
								i.resource=MagicEffect.SELECTED_FRAME_RESOURCE;
								list.add(i);
							}
							Collections.reverse(list);
							
						}
						else {
							// Texture items get no type here, and their order follows the field
							// order reflection returns, which Java does not guarantee.
							listRaw("frame_texture_");
							for (int j=0;j < resources.size();j++)
							{
								MyGridInfo info=new MyGridInfo();
								info.resource=resources.get(j);
								info.hasColor=false;
								list.add(info);
							}
						}
					}
					else if (type==MagicEffect.BRUSH) 
					{
						DisplayMetrics dm=c.getResources().getDisplayMetrics();
						
						// Stroke widths are fractions of the screen width, e.g. on a 1080 px wide
						// screen 1080/50 gives 21 and 1080/5 gives 216 after the int cast.
						float[]factors={50.0F, 33.0F, 23.5F, 15.0F, 8.5F, 5.0F};
						
						for (int j = 0; j < 6; j++) {
							
							MyGridInfo info=new MyGridInfo();
							info.type=MagicEffect.BRUSH;
							info.resource=c.getResources().getIdentifier("icon_brush_stroke_"+(j+1)  , "drawable" ,c.getPackageName());
							info.resourceName="icon_brush_stroke_"+(j+1);
							info.value=String.valueOf((int)(dm.widthPixels/factors[j]));
							list.add(info);
						}
						
						// With the final reverse this leaves the list in generation order,
						// thinnest stroke first.
						Collections.reverse(list);
					}
					else if (type==MagicEffect.ERASE) 
					{
						DisplayMetrics dm=c.getResources().getDisplayMetrics();
						float[]factors={50.0F, 33.0F, 23.5F, 15.0F, 8.5F, 5.0F};

						for (int j = 0; j < 6; j++) {
							MyGridInfo info=new MyGridInfo();
							info.type=MagicEffect.ERASE;
							info.resource=c.getResources().getIdentifier("eraser_stroke_"+(j+1)  , "drawable" ,c.getPackageName());
							info.resourceName="eraser_stroke_"+(j+1);
							info.value=String.valueOf((int)(dm.widthPixels/factors[j]));
							list.add(info);

						}
						Collections.reverse(list);
					}
					else if (type==MagicEffect.FILTER) 
					{				

						// One item per filter from CurveHelper, in reverse of that order after the
						// final reverse.
						for (GPUImageFilter gpuImageFilter : new CurveHelper().getFilters()) {
							list.add(new MyGridInfo(MagicEffect.FILTER,gpuImageFilter));

						}
						
					}
					else if (type==MagicEffect.ADD || type==MagicEffect.EDIT ) 
					{	
						listRaw("sticker_");
						
						// Stickers are looked up by number from the count down to 1, so the final
						// reverse puts sticker_1 first; a number with no drawable gives resource
						// 0.
						for (int i=resources.size();i>=1;i--)
						{
							int res=c.getResources().getIdentifier("sticker_" +i , "drawable" ,c.getPackageName() );

							MyGridInfo info=new MyGridInfo();
							info.resource=res;
							info.resourceName="sticker_"+i;
							if (type==MagicEffect.ADD) {
								info.type=MagicEffect.ADD;
							}
							else {
								info.type=MagicEffect.EDIT;
							}
							list.add(info);
						} 
					}
					else if(type==-6)
					{
						if (simple) {
							for (Integer cc : generateColors()) {
								MyGridInfo i=new MyGridInfo();
								i.color=cc;
								i.hasColor=true;
								i.resource=MagicEffect.SELECTED_FRAME_RESOURCE;
								list.add(i);
							}
							
							Collections.reverse(list);							
						}
						
					}
						

		} catch (Exception e) {
			e.printStackTrace();
		}
		Collections.reverse(list);
		return list;
	}
	
	/**
	 * For type -6 each item is drawn into the shape of thumb_mask; otherwise bitmaps are made only
	 * when the first item is a FRAME, and any other list yields an empty result. Uses the context
	 * stored by an earlier getSourcePhotos or checkSettingsConfiguration call.
	 */
	public ArrayList<Bitmap> populateBitmapArrayByTypeForAdapter(ArrayList<MyGridInfo> listInfo,int type,GPUImage mGPUImage)
	{
		ArrayList<Bitmap> bitmaps=new ArrayList<Bitmap>();
		Bitmap mask=null,b=null;
		if (type==-6) {
			for (MyGridInfo myGridInfo : listInfo) {
				// The mask is decoded again for every item, and only the last decoded mask is
				// recycled after the loop.
				mask = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("thumb_mask"  , "drawable" ,context.getPackageName()));

				 Bitmap resultBitmap = Bitmap.createBitmap(mask.getWidth() , mask.getHeight() , Bitmap.Config.ARGB_4444);
			     Canvas mCanvas = new Canvas(resultBitmap);
			     Paint mPaint  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			     // Drawing the mask first gives the result its alpha shape for the SRC_IN step
			     // below.
			     mCanvas.drawBitmap(mask, new Matrix(), mPaint);

			     Matrix shader_matrix = new Matrix();
			     Bitmap bmp;
			     
			     if(myGridInfo.hasColor)
			     {
			    	 bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
			    	 bmp.eraseColor( myGridInfo.color );
			     }
			     else
			     {
			    	 bmp = Bitmap.createScaledBitmap( BitmapFactory.decodeResource(context.getResources(), myGridInfo.resource), 120 , 120 , false);

			     }
			     // Stretches the 120x120 fill to the mask size, e.g. a 200x150 mask scales by
			     // 1.667 horizontally and 1.25 vertically.
			     shader_matrix.postScale((float)mask.getWidth() / (float)bmp.getWidth(), (float)mask.getHeight() / (float)bmp.getHeight());

			     // SRC_IN keeps the fill's pixels only where the mask already drew opaque pixels,
			     // so the color or texture takes the mask's outline.
			     mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			     mCanvas.drawBitmap(bmp, shader_matrix, mPaint);

			     bitmaps.add(resultBitmap);   
			     
			     // Safe to recycle here because its pixels have already been drawn into
			     // resultBitmap.
			     bmp.recycle();

			}
		}else{
			// The type argument is not consulted on this path; the first item's type decides.
			if (listInfo.size()>0 && listInfo.get(0).type==MagicEffect.FRAME) {
				for (MyGridInfo myGridInfo : listInfo) {
					if (b!=null) {
						b.recycle();
					}
					b=BitmapFactory.decodeResource(context.getResources(), myGridInfo.resource);
					// A copy is kept because the decoded bitmap is recycled on the next pass or
					// after the loop.
					bitmaps.add(b.copy(b.getConfig(), true));
				}
			}	
		}

		if (b!=null) {
			b.recycle();
		}
		if (mask!=null) {
			mask.recycle();
		}
		
		return bitmaps;
	}
	
	
	/**
	 * Example: a 4000x3000 image with a 1000x750 request has halves 2000x1500; at 1 both exceed
	 * the request so it doubles to 2, then 1500/2=750 is not above 750, so 2 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        int halfHeight = height / 2;
	        int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while (halfHeight / inSampleSize > reqHeight
	                && halfWidth / inSampleSize > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	

	/**
	 * Instantiates the class through its no-argument constructor; any failure is printed and null
	 * is returned.
	 */
	public GPUImageFilter createBlendFilter(Context context,
			Class <? extends GPUImageTwoInputFilter> filterClass) {
		GPUImageFilter filter = null;
		try {
			filter = filterClass.newInstance(); 
			}catch (Exception e) { 
				e.printStackTrace();
			}
		return filter;
		}
	
	/**
	 * Prefix match is a plain startsWith, so "icon_aspect" also matches names with a "_small"
	 * part, which the caller removes. The old lists are cleared before being replaced, so
	 * references a caller kept to them end up empty.
	 */
	public void listRaw(String fileName)
    {
        final Field[] fields = R.drawable.class.getFields();
        if (resources != null)resources.clear();
        
        resources = new ArrayList<Integer>();
        if (names != null)names.clear();
        
        names = new ArrayList<String>();
        
        for (final Field field : fields)
        {
            final String resourceName = field.getName();
            
            if (resourceName.startsWith(fileName))
            {
                final int resourceId = context.getResources().getIdentifier(field.getName(),"drawable", context.getPackageName());
                
                names.add(field.getName());
                this.resources.add(resourceId);
            }
        }
    }
	
	/**
	 * Each problem adds one line ending in " \n"; an empty result means nothing was found missing.
	 */
	public String checkSettingsConfiguration(Context c) {
		this.context = c;
		String errorList = "";

		if (Constants.getInstance(c).isText()) {
			errorList += proveri("icon_font");
			errorList += proveri("icon_text");
			errorList += proveri("icon_text_color");
			errorList += proveri("icon_text_outline");
			errorList += proveri("icon_text_outline_size");
			errorList += proveri("text_btn_selected");
			errorList += proveri("text_color_tab");
			errorList += proveri("text_editor_bg");
		}

		if (Constants.getInstance(c).isDraw()) {
			errorList += proveri("icon_draw");
			errorList += proveri("icon_eraser");
			errorList += proveri("icon_pick_color");
			for (int p = 1; p <= 6; p++)
				errorList += proveri("eraser_stroke_" + p);

		}

		if (Constants.getInstance(c).isFlip()) {
			errorList += proveri("icon_flip_x");
			errorList += proveri("icon_flip_x_disabled");
			errorList += proveri("icon_flip_y");
			errorList += proveri("icon_flip_y_disabled");
		}

		if (Constants.getInstance(c).isStickers())
			errorList += proveri("icon_sticker");


		if (Constants.getInstance(c).isFrame()) {
			errorList += proveri("icon_frame");
			errorList += proveri("no_frame");

			///// DEFAULT OKVIRI
			listRaw("icon_frame_default_");

			// Every aspect needs one default frame per default icon number, e.g. aspects 1:1 and
			// 4:3 with two icons require frame_default_1_1_1, _1_1_2, _4_3_1 and _4_3_2.
			for (String ispis : Constants.getInstance(c).getAspects())
				for (int p = 0; p < resources.size(); p++) {
					int rr = p + 1;
					int res = c.getResources().getIdentifier("frame_default_" + ispis.split(":")[0] + "_" + ispis.split(":")[1] + "_" + (rr),
							"drawable", c.getPackageName());
					if (res <= 0) {
						errorList += "frame_default_" + ispis.split(":")[0] + "_" + ispis.split(":")[1] + "_" + (rr) + " \n";
					}
				}

			//////PATTERN OKVIRI
			listRaw("icon_frame_pattern_");
			// These pop-up and tab drawables are only required when pattern frame icons exist.
			if (resources.size() > 0) {

				errorList += proveri("pop_up_btn_left");
				errorList += proveri("pop_up_btn_right");
				errorList += proveri("text_color_tab");
				errorList += proveri("pattern_tab");
			}
			for (String ispis : Constants.getInstance(c).getAspects())
				for (int p = 0; p < resources.size(); p++) {
					int rr = p + 1;
					int res = c.getResources().getIdentifier("frame_pattern_" + ispis.split(":")[0] + "_" + ispis.split(":")[1] + "_"
							+ (rr), "drawable", c.getPackageName());
					if (res <= 0) {
						errorList += "frame_pattern_" + ispis.split(":")[0] + "_" + ispis.split(":")[1] + "_" + (rr) + " \n";
					}
				}
		}

		/*
		 * 
		 * ASPECTI
		 */

		listRaw("icon_aspect");
		// Removes from the end so earlier indices stay valid while deleting.
		for (int i = names.size() - 1; i >= 0; i--)
			if (names.get(i).contains("_small")) {
				names.remove(i);

			}

		// Compares the non-small aspect icons with the configured aspects; the check is skipped
		// when exactly one aspect is configured.
		if (names.size() < Constants.getInstance(c).getAspects().size()
				&& Constants.getInstance(c).getAspects().size() != 1) {
			errorList += "Nedostaju ikonice za neki aspect  \n";
		}
		if (Constants.getInstance(c).getAspects().size() == 0) {
			errorList += "Morate ukljuciti barem jedan aspect !  \n";
		}

		/*
		 * 
		 * BOJE
		 */

		for (String ss : Constants.getInstance(c).getColors()) {
			try {
				// Colors are stored without the leading "#", and parseColor throws for a malformed
				// value, which is then reported.
				Color.parseColor("#" + ss);
			} catch (Exception e) {

				errorList += "#" + ss + " \n";

			}
		}

		/*
		 * 
		 * FONTIRI
		 */

		for (Font ss : Constants.getInstance(c).getFonts()) {
			try {

				// A font that throws or comes back null is reported by its asset path.
				if (Typeface.createFromAsset(c.getAssets(), "fonts/"
						+ ss.getFile()) == null) {
					errorList += "fonts/" + ss.getFile() + " \n";

				}
			} catch (Exception e) {
				errorList += "fonts/" + ss.getFile() + " \n";

			}
		}

		if (Constants.getInstance(c).isRunning()) {
			errorList += proveri("empty_background");
			errorList += proveri("icon_background_eraser");
			errorList += proveri("icon_bg_eraser");
			errorList += proveri("icon_eraser_back");
			errorList += proveri("icon_eraser_back_sel");
			errorList += proveri("icon_eraser_front");
			errorList += proveri("icon_eraser_front_sel");
			errorList += proveri("icon_select_area");
		}

		return errorList;
	}


	/**
	 * Returns a one-line message naming the drawable when getIdentifier gives 0, or an empty
	 * string, so results can be concatenated.
	 */
	public String proveri(String name) {
		int res = context.getResources().getIdentifier(name, "drawable",
				context.getPackageName());
		if (res == 0)
			return "Nedostaje " + name + " \n";
		else
			return "";
	}
	 
   /**
    * Produces 222 colors: six grays, then six colors for each of 36 hues. Steps of 1/4 and 10 are
    * exact in double, so the loop counts do not drift.
    */
   public  ArrayList<Integer> generateColors() {
        colors=new ArrayList<>();

        double stepSaturation=((double)1/4);

        double stepHue=((double)360/36);
        float[] number={0,0,0};

        for(int jabucko=0;jabucko<6;jabucko++)
        {
            number[0]=0;
            number[1]=0;
            // Value falls from 1 to 0 in fifths, giving white, four grays and black.
            number[2]=(float)((5-(double)jabucko)/5);

            colors.add(Color.HSVToColor(number));
        }

        for(double boja=0;boja<360;boja+=stepHue)
        {
            // Saturation 0.25, 0.5, 0.75 and 1 at full value: four tints per hue.
            for(double saturaca=stepSaturation;saturaca<=1;saturaca+=stepSaturation)
            {
                number[0]=(float)boja;
                number[1]=(float)saturaca;
                number[2]=1;

                colors.add(Color.HSVToColor(number));

                if(colors.size()==42)
                {
                    Log.e("","");
                }

            }
            // Value 0.75 and then 0.5 at full saturation; 0.25 fails the test, so two shades per
            // hue.
            for(double value1=1-stepSaturation;2*stepSaturation<=value1;value1-=stepSaturation)
            {
                number[0]=(float)boja;
                number[1]=1;
                number[2]=(float)value1;

                colors.add(Color.HSVToColor(number));

                if(colors.size()==42)
                {
                    Log.e("","");
                }
            }
	     }
        return colors;
    }


}
