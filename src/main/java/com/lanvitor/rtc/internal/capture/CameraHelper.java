/*
 * Provides static helpers for the older android.hardware.Camera API: packing a width and height
 * into one int, fitting a preview size into a target area by center crop or center inside,
 * choosing a preview size by aspect ratio within an area window, and opening the first camera of a
 * given facing. getSupportCameraSize opens a camera briefly to read its sizes and caches them per
 * facing in camearSizeTable, and the camera count is cached after it is first read.
 */
package com.lanvitor.rtc.internal.capture;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;

import java.util.HashMap;
import java.util.List;

/**
 * Description : 摄像头相关参数设置/功能相关
 * <p/>
 */
public class CameraHelper {

	/**
	 * A cache from facing id to supported sizes, filled only by getSupportCameraSize when a camera
	 * opened and its parameters were read.
	 */
	public static HashMap<Integer,List<Camera.Size>> camearSizeTable = new HashMap<>(2);

    public static String[] mBatterQ_CPU_List = {
            "450","626","Kirin955","APQ8064","APQ8076","APQ8084","DELUXE","Exynos7420","EXYNOS5430",
			"EXYNOS5433","Exynos7580","FJDEV","hi6210","hi6250","Kirin920","Kirin925","Kirin930","Kirin935",
			"Kirin950","m7","MSM8216","MSM8239","MSM8626","MSM8917","MSM8920","MSM8929","MSM8937","MSM8939",
            "MSM8940","MSM8952","MSM8953","MSM8974","MSM8976","MSM8992","MSM8994","MSM8996","MSM8998",
			"MT6735","MT6755","MT6757","MT6771","MT6797","mt6799","P10","quark","SAMSUNGJF","SDM450","SDM845",
			"SMDK4x12","UNIVERSAL3470","UNIVERSAL5260","UNIVERSAL5410","universal5422"
    };

    public static String[] mMediumQ_CPU_List = {
            "hi6620","Kirin920","M86","MSM8228","MSM8628","MSM8909","MSM8917","MSM8939","MT6582",
            "MT6592","MT6595","MT6735","MT6737","MT6738","MT6739","MT6750","MT6752","MT6753","MT6755",
			"MT6757","MT6762","MT6763","MT6765","MT6795","MT6795","MT6797","MT8176","MT8392","MT8735",
			"MT8783","MTK6757","placeholder","RK30board","SamsungEXYNOS5420","sc9850","SDM450","SDM630","SDM636"
    };

    public static String[] mBadQ_CPU_List = {
            "APQ8016","APQ8026","APQ8064","java","Lab126","MSM8226","MSM8610","MSM8939",
			"MSM8209","MSM8212","MSM8226","MSM8609","MSM8909","MSM8916","MSM8926","MSM8928","MSM8939",
            "MSM8952","MSM8956","MSM8994","MT6572","MT6580","MT6582","MT6589","MT6591","MT6732","MT6735",
			"MT6737","MT6739","MT6750","MT6757","MT6763","MT8127","MT8135","MT8163","MT8173","MT8321",
			"MT8382","MT8735","MT8752","OctaCore1.4GHz","Odin","P25","PXA1908","k3v2","PXA1928",
			"RK3126","sc7731","sc7731g","sc8830","sc9830","sc9832","SDM630","SDM636","SonyMobilefusion3",
			"sun50iw1","sun8i","UNIVERSAL3475"
    };

	public static int cameraSizeToInt(int width, int height) {
		// Width goes in the low 16 bits and height in the high bits, so the width must stay below
		// 65536. Example: 1280x720 gives 1280 + 720 * 65536 = 47187200.
		return width | (height << 16);
	}

	public static int intToCameraWidth(int cameraSize) {
		// Masking the low 16 bits recovers the width, for example 47187200 gives 1280.
		return cameraSize & 0xFFFF;

	}

	public static int intToCameraHeight(int cameraSize) {
		// Shifting right by 16 recovers the height, for example 47187200 gives 720.
		return cameraSize >> 16;
	}

	public static Point getCenterCropSize(int srcWidth, int srcHeight,
			Camera.Size optimialPreviewSize) {
		Point centerSize = new Point();

		float previewRatio = optimialPreviewSize.width
				/ (float) optimialPreviewSize.height;

		float rHorizontal = optimialPreviewSize.width / (float) srcWidth;
		float rVertical = optimialPreviewSize.height / (float) srcHeight;
		// The result keeps the preview aspect ratio and covers the whole source. Example: source
		// 1080x1920 with preview 1280x720 gives ratios 1.185 and 0.375, so the else branch yields
		// 3413x1920.
		if (rHorizontal < rVertical) {
			centerSize.y = (int) (srcWidth / previewRatio);
			centerSize.x = srcWidth;

		} else {
			centerSize.y = srcHeight;
			centerSize.x = (int) (srcHeight * previewRatio);
		}
		return centerSize;
	}

	public static Point getCenterInsideSize(int srcWidth, int srcHeight,
			Camera.Size optimialPreviewSize) {
		Point centerSize = new Point();

		float previewRatio = optimialPreviewSize.width
				/ (float) optimialPreviewSize.height;

		float rHorizontal = optimialPreviewSize.width / (float) srcWidth;
		float rVertical = optimialPreviewSize.height / (float) srcHeight;
		// The result keeps the preview aspect ratio and fits inside the source. Example: source
		// 1080x1920 with preview 1280x720 takes the first branch, giving 1080 wide and (int)(1080
		// / 1.778) = 607 high.
		if (rHorizontal > rVertical) {
			centerSize.y = (int) (srcWidth / previewRatio);
			centerSize.x = srcWidth;
		} else {
			centerSize.y = srcHeight;
			centerSize.x = (int) (srcHeight * previewRatio);

		}
		return centerSize;
	}

	public static Camera.Size getOptimalPreviewSize(
			List<Camera.Size> supportSizeList, int srcWidth, int srcHeight) {

		// The list must not be empty, because get(0) throws on an empty list; when no size falls
		// inside the area window, that first entry is returned.
		int residue = 100000000;
		float bias = (float) srcWidth / srcHeight;
		int[] sizePermit = { 300000, 800000 };

		int area = 0;
		Camera.Size optimalPreviewSize = supportSizeList.get(0);
		for (Camera.Size size : supportSizeList) {
			// Only sizes with an area from 300000 to 800000 pixels are compared. Example: for a
			// 1280x720 target, 960x540 (518400, aspect difference 0) beats 640x480 (difference
			// 4444), and 1280x720 itself (921600) is outside the window.
			if (size.width * size.height >= sizePermit[0]
					&& size.width * size.height <= sizePermit[1]) {
				int sizeDiff =
						(int) Math.abs(((float) size.width / (float) size.height - bias) * 10000);
				if (sizeDiff < residue) {
					residue = sizeDiff;
					optimalPreviewSize = size;
					area = size.width * size.height;
				} else if (sizeDiff == residue && size.width * size.height > area) {

					optimalPreviewSize = size;
					area = size.width * size.height;

				}
			}
		}
		return optimalPreviewSize;
	}

	/**
	 * setup preview param
	 * Picks the preview size and applies it to the parameters.
	 */
	public static Camera.Size setupPreviewParams(Camera.Parameters camParams, int targetWidth, int targetHeight,
												 boolean isLandscape) {
		Camera.Size retSize = CameraPreviewHelper.getRealOptimalPreviewSize(camParams, targetWidth, targetHeight,
				isLandscape);
		camParams.setPreviewSize(retSize.width, retSize.height);
		return retSize;
	}

	/***
	 * 获取后置摄像机实例
	 */
	public static Camera getDefaultCameraInstance() {
		return Camera.open();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static Camera getDefaultCamera(int position) {
		// Find the total number of cameras available
		int numberOfCameras = getNumberOfCameras();

		// Open the first back-facing (or front-facing) camera that can be opened
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0 ; i < numberOfCameras ; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			// A camera that matches the facing but fails to open is logged and skipped, and the
			// loop tries the next match; null is returned when none opens.
			if (cameraInfo.facing == position) {
				try {
					return Camera.open(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Returns The first back facing camera instance or null
	 * */
	public static Camera getDefaultBackFacingCameraInstance() {
		return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/***
	 * Returns the first front facing camera instance or null
	 */
	public static Camera getDefaultFrontFacingCameraInstance() {
		return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	/**
	 * Cached number of cameras, -1 until first queried.
	 */
	public static int numberOfCameras = -1;
	public static int getNumberOfCameras() {
		if (numberOfCameras == -1) {
			// The count is read once and then reused, so later changes in the number of cameras
			// are not seen.
			numberOfCameras = Camera.getNumberOfCameras();
		}
		return numberOfCameras;
	}
	
	
	
	/**
	 * Sizes are cached per facing id. A cache miss opens the camera, prefers video sizes over
	 * preview sizes, and releases the camera afterwards.
	 */
	public static List<Camera.Size> getSupportCameraSize(int facingId){
		List<Camera.Size> sizeList = camearSizeTable.get(facingId);
		
		if (null == sizeList){
			Camera camera = getDefaultCamera(facingId);
			if (null != camera){
				try {
					sizeList = camera.getParameters().getSupportedVideoSizes();
					if (null == sizeList){
						sizeList = camera.getParameters().getSupportedPreviewSizes();
					}
					// Nothing is cached when the camera cannot open or reading its parameters
					// throws, so the next call tries again and this call returns null.
					camearSizeTable.put(facingId, sizeList);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (null != camera){
				camera.release();
			}
		}
		
		return sizeList;
	}

}
