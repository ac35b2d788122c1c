package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for Unity's player activity (the engine can't run here): a plain view fills the screen
 * where the game would draw.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Unity player");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(30, 60, 110));
        setContentView(view);
    }
}
