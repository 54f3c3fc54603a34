/*
 * Serializable carrier for an Activity with optional name and extra lists and a description; the
 * constructor sets only the activity, leaving the other fields null until assigned.
 */
package com.soldelix.tonot.common.events.progress;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;

public class ActivityPayload implements Serializable {

    public ArrayList<String> names;
    public ArrayList<String> extras;
    public String desc;
    public Activity activity;

    public ActivityPayload(Activity activity){
        this.activity = activity;
    }
}
