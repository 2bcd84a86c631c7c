/*
 * String constants that name the login mode and the language choice passed from button handlers to
 * the main screen's tasks.
 */
package ru.ralnevo.helper;

public class Action {

    // constants for work with AsyncTask
    public static final String LOGIN = "login";
    public static final String DEMO_LOGIN = "demo_login";


    public static final String ENG_LANGUAGE = "eng_language";
    public static final String RUS_LANGUAGE = "rus_language";
}
