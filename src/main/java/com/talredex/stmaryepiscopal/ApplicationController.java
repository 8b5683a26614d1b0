package com.talredex.stmaryepiscopal;

/**
 * The app of this white label: its directory module opens the school portal's directory through
 * CustomDirectoryLogin.
 */
public class ApplicationController extends com.talredex.Mirivex.ApplicationController.ApplicationController {

    @Override
    public Class getCustomClasses(String key, Class defaultClass) {
        return "directory".equals(key) ? CustomDirectoryLogin.class : super.getCustomClasses(key, defaultClass);
    }
}
