/*
 * Holds a user's profile as a set of read-only strings plus a list of named social media links.
 * Gson maps fields without an annotation by their own names. The link list is mapped from the JSON
 * key SocialMediaUrls through SerializedName. No setters exist, so values come only from
 * deserialization.
 */
package com.talredex.Mirivex.Desire2Learn.Model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A user's D2L profile. D2LProfile shows one row per non-empty getter, named after it, and one
 * row per social media link.
 */
public class UserProfile {
    private String Nickname;
    private String HomeTown;
    private String Email;
    private String HomePage;
    private String HomePhone;
    private String BusinessPhone;
    private String MobilePhone;
    private String FaxNumber;
    private String Address1;
    private String Address2;
    private String City;
    private String Province;
    private String PostalCode;
    private String Country;
    private String Company;
    private String JobTitle;
    private String HighSchool;
    private String University;
    private String Hobbies;
    private String FavMusic;
    private String FavTVShows;
    private String FavMovies;
    private String FavBooks;
    private String FavQuotations;
    private String FavWebSites;
    private String FutureGoals;
    private String FavMemory;
    @SerializedName("SocialMediaUrls")
    private ArrayList<SocialMediaUrls> socialMediaUrls = new ArrayList<SocialMediaUrls>();

    /**
     * Each getter returns its field as read. A field missing from the JSON stays null, so callers
     * that build rows should test for null or empty before showing one.
     */
    public String getNickname() { return Nickname; }
    public String getHomeTown() { return HomeTown; }
    public String getEmail() { return Email; }
    public String getHomePage() { return HomePage; }
    public String getHomePhone() { return HomePhone; }
    public String getBusinessPhone() { return BusinessPhone; }
    public String getMobilePhone() { return MobilePhone; }
    public String getFaxNumber() { return FaxNumber; }
    public String getAddress1() { return Address1; }
    public String getAddress2() { return Address2; }
    public String getCity() { return City; }
    public String getProvince() { return Province; }
    public String getPostalCode() { return PostalCode; }
    public String getCountry() { return Country; }
    public String getCompany() { return Company; }
    public String getJobTitle() { return JobTitle; }
    public String getHighSchool() { return HighSchool; }
    public String getUniversity() { return University; }
    public String getHobbies() { return Hobbies; }
    public String getFavMusic() { return FavMusic; }
    public String getFavTVShows() { return FavTVShows; }
    public String getFavMovies() { return FavMovies; }
    public String getFavBooks() { return FavBooks; }
    public String getFavQuotations() { return FavQuotations; }
    public String getFavWebSites() { return FavWebSites; }
    public String getFutureGoals() { return FutureGoals; }
    public String getFavMemory() { return FavMemory; }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<SocialMediaUrls> getSocialMediaUrls() { return socialMediaUrls; }

    /** One link of the profile, such as a Twitter page. */
    public static class SocialMediaUrls {
        /**
         * Both values stay null when the link's JSON leaves them out.
         */
        private String Name;
        private String Url;

        public String getName() { return Name; }

        public String getUrl() { return Url; }
    }
}
