/*
 * Parallel arrays that pair country names with dialling codes by index; index 0 is a prompt with
 * an empty code.
 */
package com.jalnemex.jagannki.patient;

public class CountryDetails {

    public static String[] country = { "SELECT COUNTRY", "Australia", "Bangladesh", "Canada", "China",
            "France", "Germany", "Greece", "India", "Ireland", "Israel", "Italy", "Japan", "NewZeland",
            "Nigeria", "Pakistan", "SouthAfrica", "Srilanka", "United States", "United Kingdom"};
    /**
     * Codes repeat, as +1 appears for two countries, so a code cannot be mapped back to a single
     * name.
     */
    public static String[] code = { "", "+61", "+880", "+1", "+86",
            "+33", "+49", "+30", "+91", "+353", "+972", "+39", "+81", "+64",
            "+234", "+92", "+27", "+94", "+1", "+44"};

    public String[] getCountry() {
        return country;
    }

    public String[] getCode() {
        return code;
    }

}
