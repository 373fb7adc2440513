package com.pritafen.musicforstudy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The start command (see the README): starts the app as Android does, with Robolectric as the
 * host, prints what each screen shows and saves its picture under target/screens/. With
 * -Dscreen=NAME it opens that screen from the launcher and prints its rows; with -Drow=N it then
 * taps that row and shows the screen again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost().withApp();
        Activity activity = host.launch();
        show(activity);
        String screen = System.getProperty("screen");
        if (screen != null) {
            int index = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
            ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            list.performItemClick(list.getChildAt(index), index, index);
            activity = host.follow(activity);
            show(activity);
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            printRows(rows);
            String row = System.getProperty("row");
            if (row != null) {
                rows.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
                host.idle();
                show(activity);
                printRows(rows);
            }
        }
    }

    /** Prints each row of the list shown: its texts, and whether it is marked as the current one. */
    private static void printRows(RecyclerView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            StringBuilder texts = new StringBuilder();
            collectTexts(row, texts);
            System.out.println("  row " + rows.getChildAdapterPosition(row) + ":" + texts + (row.isActivated() ? " (current)" : ""));
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(texts.length() == 0 ? " " : " | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Prints the screen's title and the texts on it, and saves its picture. */
    static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
