package com.daltara.hiviewplus2;

import java.util.ArrayList;

/**
 * What the microscope's page reports: the current resolution and frame rate, the resolutions and
 * frame rates it offers, and each image control's id, range, default and current value.
 */
public class MediaInfo {
    public int resolutionx = 640;
    public int resolutiony = 480;
    public int fps = 30;
    public ArrayList<String> arrayRes = new ArrayList<String>();
    public ArrayList<String> arrayFps = new ArrayList<String>();

    public int brightness_id, brightness_min, brightness_max, brightness_default, brightness_value;
    public int contrast_id, contrast_min, contrast_max, contrast_default, contrast_value;
    public int hue_id, hue_min, hue_max, hue_default, hue_value;
    public int saturation_id, saturation_min, saturation_max, saturation_default, saturation_value;
    public int sharpness_id, sharpness_min, sharpness_max, sharpness_default, sharpness_value;
    public int gamma_id, gamma_min, gamma_max, gamma_default, gamma_value;
    public int wbalance_id, wbalance_min, wbalance_max, wbalance_default, wbalance_value;
    public int exposure_min, exposure_max, exposure_default, exposure_value;
}
