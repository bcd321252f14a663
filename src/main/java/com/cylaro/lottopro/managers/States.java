/*
 * Holds a fixed, ordered list of abbreviation and name pairs and offers lookups over it. Each
 * helper walks the public states list in its stored order, so the abbreviation list and the name
 * list line up index by index. The list is public and mutable, so any change to it shows up in
 * every later lookup.
 */
package com.cylaro.lottopro.managers;

import java.util.ArrayList;
import java.util.List;

public class States {

    /**
     * Plain pair of a two-letter abbreviation and a display name, both changeable through setters.
     */
    public static class State {
        private String mAbbreviation;
        private String mName;

        public State(String abbreviation, String name) {
            setName(name);
            setAbbreviation(abbreviation);
        }

        public void setName(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public void setAbbreviation(String abbreviation) {
            mAbbreviation = abbreviation;
        }

        public String getAbbreviation() {
            return mAbbreviation;
        }
    }

    /**
     * Returns a new list on each call, so changing it does not touch states.
     */
    public static List<String> getAbbreviationStringList() {
        List<String> aList = new ArrayList<String>();

        for (int i = 0; i < states.size(); i++) {
            aList.add(states.get(i).getAbbreviation());
        }
        return  aList;
    }

    /**
     * Builds a fresh list in the same order as getAbbreviationStringList, so index i in both lists
     * refers to the same State, for example 2 gives "CA" and "California".
     */
    public static List<String> getNormalNameStringList() {
        List<String> nList = new ArrayList<String>();

        for (int i = 0; i < states.size(); i++) {
            nList.add(states.get(i).getName());
        }
        return  nList;
    }

    /**
     * Linear, case-sensitive search that returns the first match: "CA" gives "California", while
     * "ca", an unknown code or null gives null.
     */
    public static String getNormalNameFromAbbreviation(String abbreviation) {
        for (int i = 0; i < states.size(); i++) {
            // Calls equals on the stored abbreviation, so a State whose abbreviation is null would
            // throw NullPointerException here.
            if (states.get(i).mAbbreviation.equals(abbreviation)) {
                return states.get(i).mName;
            }
        }
        return null;
    }

    /**
     * An anonymous ArrayList subclass whose instance initializer fills the list once when the
     * class loads. The entries are sorted by name.
     */
    public static List<State> states = new ArrayList<State>() {
        {
            add(new State("AZ", "Arizona"));
            add(new State("AR", "Arkansas"));
            add(new State("CA", "California"));
            add(new State("CO", "Colorado"));
            add(new State("CT", "Connecticut"));
            add(new State("DE", "Delaware"));
            add(new State("DC", "District Of Columbia"));
            add(new State("FL", "Florida"));
            add(new State("GA", "Georgia"));
            add(new State("ID", "Idaho"));
            add(new State("IL", "Illinois"));
            add(new State("IN", "Indiana"));
            add(new State("IA", "Iowa"));
            add(new State("KS", "Kansas"));
            add(new State("KY", "Kentucky"));
            add(new State("LA", "Louisiana"));
            add(new State("ME", "Maine"));
            add(new State("MD", "Maryland"));
            add(new State("MA", "Massachusetts"));
            add(new State("MI", "Michigan"));
            add(new State("MN", "Minnesota"));
            add(new State("MO", "Missouri"));
            add(new State("MT", "Montana"));
            add(new State("NE", "Nebraska"));
            add(new State("NH", "New Hampshire"));
            add(new State("NJ", "New Jersey"));
            add(new State("NM", "New Mexico"));
            add(new State("NY", "New York"));
            add(new State("NC", "North Carolina"));
            add(new State("ND", "North Dakota"));
            add(new State("OH", "Ohio"));
            add(new State("OK", "Oklahoma"));
            add(new State("OR", "Oregon"));
            add(new State("PA", "Pennsylvania"));
            add(new State("PR", "Puerto Rico"));
            add(new State("RI", "Rhode Island"));
            add(new State("SC", "South Carolina"));
            add(new State("SD", "South Dakota"));
            add(new State("TN", "Tennessee"));
            add(new State("TX", "Texas"));
            add(new State("VT", "Vermont"));
            add(new State("VA", "Virginia"));
            add(new State("WA", "Washington"));
            add(new State("WV", "West Virginia"));
            add(new State("WI", "Wisconsin"));
            add(new State("WY", "Wyoming"));
        }
    };
}
