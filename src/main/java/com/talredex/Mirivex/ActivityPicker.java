package com.talredex.Mirivex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talredex.Mirivex.Desire2Learn.Activity.D2LCourses;
import com.talredex.Mirivex.Calendar.Activity.Calendar;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Bulletins.Activity.Bulletins;
import com.talredex.Mirivex.Directory.Activity.Directory;
import com.ixrizo.AirliftWing439.CustomFaithServiceLanding;
import com.talredex.Mirivex.WebView.Activity.URLWebView;
import com.talredex.Mirivex.tipline.TiplineLanding;
import com.talredex.Mirivex.calculator.activity.PFT_Calculator;
import com.talredex.Mirivex.Admissions.Activity.AdmissionsLanding;
import com.talredex.Mirivex.Course.Activity.CourseList;
import com.talredex.Mirivex.XCampusMap.Activity.CampusMapSearch;

/**
 * Picks the screen that opens a module from its module id. The security flags of the module
 * being opened are kept here for the module screens to read.
 */
public class ActivityPicker {

    private static boolean isProtected;
    private static boolean isPrivate;
    private static boolean isGroup;
    private static boolean isPrivateBlackBoard;

    public static void setProtected(boolean value) {
        isProtected = value;
    }

    public static boolean isProtected() {
        return isProtected;
    }

    public static void setPrivate(boolean value) {
        isPrivate = value;
    }

    public static boolean isPrivate() {
        return isPrivate;
    }

    public static void setGroup(boolean value) {
        isGroup = value;
    }

    public static boolean isGroup() {
        return isGroup;
    }

    public static void setIsPrivateBlackBoard(boolean value) {
        isPrivateBlackBoard = value;
    }

    public static boolean isIsPrivateBlackBoard() {
        return isPrivateBlackBoard;
    }

    public static Intent pickActivity(Context context, int moduleId, int parentId, String url,
                                      String title, Bundle extras) {
        return pickActivity(context, moduleId, parentId, 0, url, title, extras, false);
    }

    public static Intent pickActivity(Context context, int moduleId, int parentId, String url,
                                      String title, Bundle extras, boolean isDistrict) {
        return pickActivity(context, moduleId, parentId, 0, url, title, extras, isDistrict);
    }

    /**
     * @param parentId     id of the opening screen (9999 = main screen)
     * @param baseModuleId the module type a custom module is built on
     * @param url          the module's feed or page URL, extra "Link"
     * @param title        the module's display name, extra "Title"
     * @param extras       more extras for the screen, or null
     * @return an Intent with the module screen's component, extras "Link", "Title", "ModuleID"
     *         and "isDistrict"
     */
    public static Intent pickActivity(Context context, int moduleId, int parentId, int baseModuleId,
                                      String url, String title, Bundle extras, boolean isDistrict) {
        Class<?> screen;
        switch (moduleId) {
            // One case per module screen in the build; the rest open as web pages.
            case 54:
                screen = D2LCourses.class;
                break;
            case 26: // emergency tile: the tip line
                screen = TiplineLanding.class;
                break;
            case 3:
                screen = Calendar.class;
                break;
            case 60: // PFT calculator (60 is the first free module id)
                screen = PFT_Calculator.class;
                break;
            case 7:
                screen = CampusMapSearch.class;
                break;
            case 11:
            case 17:
                screen = CourseList.class;
                break;
            case 22:
                screen = AdmissionsLanding.class;
                break;
            case 12:
                screen = Bulletins.class;
                break;
            case 15:
                screen = ApplicationController.getInstance().getCustomClasses("directory", Directory.class);
                break;
            case 35:
                screen = CustomFaithServiceLanding.class;
                break;
            default:
                screen = URLWebView.class;
                break;
        }
        Intent intent = new Intent(context, screen);
        intent.putExtra("Link", url);
        intent.putExtra("Title", title);
        intent.putExtra("ModuleID", moduleId);
        intent.putExtra("isDistrict", isDistrict);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
