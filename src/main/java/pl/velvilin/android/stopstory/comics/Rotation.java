/*
 * Stores a frame's quarter-turn count, saved as an XML attribute, and builds ImageView matrices
 * from it that rotate the drawable and scale it to cover a fixed box, cropping evenly. Every
 * matrix follows the same step order: rotate about the origin, shift back to positive coordinates,
 * scale, then offset. The three-view method fits the center view through the single-view path,
 * aligns both side views against it, and reuses mAlignMatrix for them.
 */
package pl.velvilin.android.stopstory.comics;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import fr.norvavel.asoape.xml.binding.annotation.XmlAttribute;
import fr.norvavel.asoape.xml.binding.annotation.XmlRootElement;
import fr.norvavel.asoape.xml.binding.annotation.XmlType;

@XmlRootElement (name="rotation")
@XmlType (propOrder={"rotationType"})
public class Rotation {
	
	// Quarter turns; getDegrees gives 90 per step, so ROTATION_270 yields 270.
	public static final int ROTATION_0 = 0;
	public static final int ROTATION_90 = 1;
	public static final int ROTATION_180 = 2;
	public static final int ROTATION_270 = 3;
	// Box selectors for applyTransformationMatrix: NORMAL and ARCHIVE are dp sizes multiplied by
	// density, while SHARE is a fixed pixel size.
	public static final int NORMAL = 0;
	public static final int ARCHIVE = 1;
	public static final int SHARE = 2;
	
	@XmlAttribute (name= "rotationType")
	private int rotationType; 
	
	Matrix mAlignMatrix = new Matrix();
	
	public Rotation(){	
	}
		
	// Modulo 4, so rotate on a count of 3 wraps to 0.
	public void setRotation(int rotationType){
		this.rotationType = rotationType % 4;
	}
	
	int getRotation(){
		return rotationType;
	}
	
    public void rotate(){
    	setRotation(rotationType+1);
    }	
    
    public float getDegrees(){
    	return rotationType*90f;
    }
    
    public void applyTransformationMatrix(ImageView image){
    	applyTransformationMatrix(image, NORMAL);
    }
    
    // Does nothing, not even setting the scale type, when the view has no drawable. Odd counts
    // swap width and height because a quarter turn swaps the bounding box that the fit below must
    // use.
    public void applyTransformationMatrix(ImageView image, int type){
    	Matrix matrix = new Matrix();
    	float dx = 0, dy = 0;
        	
    	int rot = rotationType;  
    	
    	Drawable drawable = image.getDrawable();
		if (drawable != null) {			
			int dwidth = drawable.getIntrinsicWidth();
			int dheight = drawable.getIntrinsicHeight();
									
			if (rot % 2 == 1){
				int tmp = dwidth;
				dwidth = dheight;
				dheight = tmp;
			}
			
			float density = image.getResources().getDisplayMetrics().density;
            int vwidth = (int)(Frame.FRAME_WIDTH_DP * density);
            int vheight = (int)(Frame.FRAME_HEIGHT_DP * density);
            if (type == ARCHIVE){
            	vwidth = (int)(Frame.FRAME_THUMBNAIL_WIDTH_DP * density);
            	vheight = (int)(Frame.FRAME_THUMBNAIL_HEIGHT_DP * density);
            }
            if (type == SHARE){
            	vwidth = Frame.FRAME_SHARE_WIDTH_PX;
            	vheight = Frame.FRAME_SHARE_HEIGHT_PX;
            }
			float scale = 1.0f;
			
			// Cross-multiplied aspect test. A relatively wider drawable fills the box height and
			// is centered horizontally; otherwise it fills the width and is centered vertically. A
			// 400x200 drawable in a 200x200 box gets scale 1 and dx = (200 - 400) / 2 = -100.
			if (dwidth * vheight > vwidth * dheight) {
				scale = (float) vheight / (float) dheight;
				dx = (vwidth - dwidth * scale) * 0.5f;
			} else {
				scale = (float) vwidth / (float) dwidth;
				dy = (vheight - dheight * scale) * 0.5f;
			}
			
			matrix.postRotate(90 * rot);

			// move the rotated image back into the positive quadrant
			matrix.postTranslate(((rot+1)/2)%2 * dwidth, (rot/2)%2 * dheight);
						
			matrix.postScale(scale, scale);
			matrix.postTranslate(dx, dy);
			
			image.setScaleType(ImageView.ScaleType.MATRIX);
			image.setImageMatrix(matrix);
		}
    }
    	

	// Side views use the side box. The left image's right edge lands at 87 density-scaled pixels
	// (dx = 87*density minus the scaled width), and the right image starts at x = 0.
	public void applyTransformationMatrix(ImageView imageLeft, ImageView imageCenter, ImageView imageRight) {
		applyTransformationMatrix(imageCenter);

		// The left and right images share one matrix, and setRotate resets it each time; dx and dy
		// are set anew for each image.
		Matrix align = mAlignMatrix;

		// dy starts at 0 because the left image's height-fit branch never sets it.
		float dx, dy = 0.0f, scale;

		int rot = rotationType;
		
		float density = imageCenter.getResources().getDisplayMetrics().density;

		Drawable drawable = imageLeft.getDrawable();
		if (drawable != null) {
			int dwidth = drawable.getIntrinsicWidth();
			int dheight = drawable.getIntrinsicHeight();			

			if (rot % 2 == 1){
				int tmp = dwidth;
				dwidth = dheight;
				dheight = tmp;
			}			
			
			int vwidth = (int)(Frame.FRAME_SIDE_WIDTH_DP * density);
            int vheight = (int)(Frame.FRAME_SIDE_HEIGHT_DP * density);

			if (dwidth * vheight > vwidth * dheight) {
				scale = (float) vheight / (float) dheight;
				dx =  (87* density) - dwidth * scale;
			} else {
				scale = (float) vwidth / (float) dwidth;
				dy = (vheight - dheight * scale) * 0.5f;
				dx =  (87* density) - dwidth * scale;
			}
			
			align.setRotate(90 * rot);
			
			align.postTranslate(((rot+1)/2)%2 * dwidth, (rot/2)%2 * dheight);			
			align.postScale(scale, scale);
			align.postTranslate(dx, dy);
			imageLeft.setImageMatrix(align);
		}

		drawable = imageRight.getDrawable();
		if (drawable != null) {
			int dwidth = drawable.getIntrinsicWidth();
			int dheight = drawable.getIntrinsicHeight();
						
			if (rot % 2 == 1){
				int tmp = dwidth;
				dwidth = dheight;
				dheight = tmp;
			}

			int vwidth = (int)(Frame.FRAME_SIDE_WIDTH_DP * density);
            int vheight = (int)(Frame.FRAME_SIDE_HEIGHT_DP * density);

			if (dwidth * vheight > vwidth * dheight) {
				scale = (float) vheight / (float) dheight;
				dx = 0.0f;
				dy = 0.0f;
			} else {
				scale = (float) vwidth / (float) dwidth;
				dy = (vheight - dheight * scale) * 0.5f;
				dx = 0.0f;
			}

			align.setRotate(90 * rot);
			
			align.postTranslate(((rot+1)/2)%2 * dwidth, (rot/2)%2 * dheight);	
			align.postScale(scale, scale);
			align.postTranslate(dx, dy);
			imageRight.setImageMatrix(align);
		}
	}
}
