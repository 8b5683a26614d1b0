package com.talredex.Mirivex.SubModuleConfig.Model;

import java.util.List;

/** The sub-module feed of a module (JSON): the entries its landing screen lists. */
public class SubModuleData {

    private List<SubModule> subModules;

    public List<SubModule> getSubModules() {
        return subModules;
    }

    public static class SubModule {
        private String title;
        private String codeIdentifier;
        private boolean enabled;
        private String imageName;
        private String feedURL;

        public String getTitle() {
            return title;
        }

        public String getCodeIdentifier() {
            return codeIdentifier;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getImageName() {
            return imageName;
        }

        public String getFeedURL() {
            return feedURL;
        }
    }
}
