/*
 * Keeps a running tutorial message count in the TutorialDialogs preferences and, once the count
 * reaches eight while the reminder flag is stored as false, shows a one-time reminder fragment on
 * exiting the tutorial.
 */
package com.elrimex.enginemanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;

import com.elrimex.enginemanager.fragments.MessageLeftFragment;

public class TutorialUtils {

    final static int THRESHOLD_REMINDER = 8;

    /**
     * Increments the tutorial message count and shows a reminder on how to exit the tutorial
     * once the count reaches {@link #THRESHOLD_REMINDER}
     */
    public static void incrementMessageCount(Context context, FragmentManager fragmentManager) {
        SharedPreferences tutorialSettings = context.getSharedPreferences("TutorialDialogs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tutorialSettings.edit();

        int countMessage = tutorialSettings.getInt("countMessage", 0);
        // A missing flag reads as true, so the reminder can only appear after the flag has been
        // stored as false.
        boolean hasDisplayedReminder = tutorialSettings.getBoolean("flagReminder", true);
        countMessage++;

        // A stored count of 7 becomes 8 here and meets the threshold; setting the flag true first
        // keeps later calls from showing the reminder again.
        if(!hasDisplayedReminder & countMessage >= THRESHOLD_REMINDER) {
            editor.putBoolean("flagReminder", true);
            editor.apply();
            editor.commit();

            String message =
                    "Reminder:\n" +
                    "\nYou can exit this tutorial at any time by doing the following:" +
                    "\n" +
                    "\n1. Tap the 'Engines' tab at the bottom of your screen." +
                    "\n" +
                    "\n2. Tap the icon displaying 3 vertical dots at the top-left side of the screen." +
                    "\n" +
                    "\n3. Tap 'Exit Tutorial'\n";    // always end with an empty line

            MessageLeftFragment msgFragment = MessageLeftFragment.newInstance(message, 0);
            // Adds the fragment at once, even if the activity has already saved its state.
            fragmentManager.beginTransaction().add(msgFragment, "fragment_message_left").commitNowAllowingStateLoss();
        }

        // The count is saved on every call, so it keeps rising past the threshold.
        editor.putInt("countMessage", countMessage);
        editor.apply();
        editor.commit();
    }

}
