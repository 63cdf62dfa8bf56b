/*
 * Integer codes naming item view types; each value is distinct, and 10 and 12 are not assigned.
 */
package com.valrenix.afrimus.Utilities;

public interface  ViewType{

    int TYPE_SURVEY_CHECK = 0;//Check

    int TYPE_SURVEY_IMAGE = 1;//Image and Check

    int TYPE_SURVEY_YES_NO = 2;//Yes/No

    int TYPE_SURVEY_SPONSORED = 3;//Check and sponsored

    int TYPE_RATINGS = 4;

    int TYPE_EVENT = 5;

    int TYPE_FOOTER = 6;

    int TYPE_SURVEY_RESULT = 7;

    int TYPE_SURVEY_RESULT_PROGESS = 8;

    int TYPE_SURVEY_RESULT_PROGESS_IMAGE = 9;

    int TYPE_POLL = 11;



    int TYPE_SURVEY_SONG = 13;

    int TYPE_ADS = 14;
}
