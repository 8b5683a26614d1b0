package com.talredex.Mirivex.SubModuleConfig.Model;

import java.util.ArrayList;
import java.util.List;

/** The sub-modules of a landing screen (Admissions and the like), in feed order. */
public class SubModuleData {

    private final List<SubModule> subModules = new ArrayList<>();

    public List<SubModule> getSubModules() {
        return subModules;
    }

    /** One entry: what it is called, which screen opens it (codeIdentifier) and with what. */
    public static class SubModule {
        private final String title;
        private final int subModuleID;
        private final String param;
        private final String feedURL;
        private final boolean initialCategory;
        private final boolean skipDetails;
        private final String codeIdentifier;
        private final boolean external;

        public SubModule(String title, int subModuleID, String param, String feedURL, boolean initialCategory,
                boolean skipDetails, String codeIdentifier, boolean external) {
            this.title = title;
            this.subModuleID = subModuleID;
            this.param = param;
            this.feedURL = feedURL;
            this.initialCategory = initialCategory;
            this.skipDetails = skipDetails;
            this.codeIdentifier = codeIdentifier;
            this.external = external;
        }

        public String getTitle() {
            return title;
        }

        public int getSubModuleID() {
            return subModuleID;
        }

        /** A module id to open the target with, or "". */
        public String getParam() {
            return param;
        }

        public String getFeedURL() {
            return feedURL;
        }

        public boolean getIsInitialCategory() {
            return initialCategory;
        }

        public boolean isSkipDetails() {
            return skipDetails;
        }

        public String getCodeIdentifier() {
            return codeIdentifier;
        }

        /** Open the feed URL in the system browser. */
        public boolean isExternal() {
            return external;
        }

        private boolean enabled = true;
        private String imageName;

        /** Listed by its landing screen. */
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** Name of a downloaded image to show as its icon, or "". */
        public String getImageName() {
            return imageName;
        }

        public void setImageName(String imageName) {
            this.imageName = imageName;
        }
    }
}
