/*
 * Plain stand-in for the Cocos2d-x engine's Activity base (see README, "Stand-ins"). The engine is
 * not rebuilt here: this Activity only keeps the static context the game code asks for and shows
 * a plain view saying that the engine is a stand-in.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;

        TextView view = new TextView(this);
        view.setText("Cocos2d-x engine stand-in: the game engine is not part of this build");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        setContentView(view);
    }
}
