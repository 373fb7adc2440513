/*
 * Drives the app in Robolectric from one test method. start shows the launcher screen and, if
 * -Dscreen is given, clicks that screen's row and switches to the activity it opened. It then
 * splits -Dsteps into action:argument pairs and hands each to run, settling the host and calling
 * show after every step. The activity field is the screen that run and show both work on.
 * contextMenu carries a hold step's items to later pick steps, so a pick needs an earlier hold.
 * The picture field numbers the saved images across the whole run.
 */
package com.pritafen.musicforstudy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (see the README): starts the app as Android does, with Robolectric as the
 * host, prints what each screen shows and saves its picture under target/screens/. With
 * -Dscreen=NAME it opens that screen from the launcher and prints its rows; -Dsteps then does
 * what a user does on it, step by step, and shows the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private AndroidHost host;
    private Activity activity;
    /**
     * Holds the items of the last long-pressed row until the next hold; a pick with no hold before
     * it matches nothing and does nothing.
     */
    private List<MenuItem> contextMenu = new ArrayList<>();
    /**
     * One counter for the whole run, not per screen: the first picture has no suffix and later
     * ones add the count, e.g. MainActivity.png, then PlaylistActivity-1.png.
     */
    private int picture;

    @Test
    public void start() throws Exception {
        host = new AndroidHost().withApp();
        activity = host.launch();
        show();
        String screen = System.getProperty("screen");
        // Without -Dscreen the run stops after the launcher screen.
        if (screen == null) {
            return;
        }
        // The screen's place in MainActivity.SCREENS is used as the list position, the child index
        // and the id of the click, so the list must show SCREENS in that order with the row among
        // its laid-out children.
        int index = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
        // The launcher's list is taken as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getChildAt(index), index, index);
        // From here on, steps and show act on the activity that the click started.
        activity = host.follow(activity);
        host.settle();
        show();
        String steps = System.getProperty("steps", "");
        // An empty -Dsteps gives no steps; splitting "" on commas would give one empty step, which
        // run would reject as unknown.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            System.out.println("> " + step);
            // The limit of 2 keeps later colons in the argument: menu:android:home gives menu and
            // android:home. A step without a colon, such as allow, gets an empty argument.
            String[] parts = step.split(":", 2);
            run(parts[0], parts.length > 1 ? parts[1] : "");
            host.settle();
            show();
        }
    }

    /**
     * One user action: tap:ROW taps a row, hold:ROW long-presses it and lists its context menu,
     * pick:GROUP picks that menu's item of the group, click:ID clicks a control (play, pause, stop,
     * next, prev, indicator_shuffle, indicator_repeat), menu:ID picks an options menu item (share,
     * stop, refresh, shuffle_mode_on, repeat_mode_all, android:home for Up…), allow: allows what the
     * screen asked for in Android's permission dialog, wait:MS lets MS milliseconds pass on Android's clock.
     */
    private void run(String action, String argument) throws Exception {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only click and menu use this; for a name with no such id, getIdentifier gives 0.
        int id = activity.getResources().getIdentifier(argument, "id", activity.getPackageName());
        switch (action) {
            case "tap":
                // ROW is an adapter position, and its holder is found only among laid-out rows, so
                // the row must be on screen.
                rows.findViewHolderForAdapterPosition(Integer.parseInt(argument)).itemView.performClick();
                break;
            case "hold":
                rows.findViewHolderForAdapterPosition(Integer.parseInt(argument)).itemView.performLongClick();
                // The menu is read only after the host has idled.
                host.idle();
                // The cast assumes the latest dialog is the context menu and that its list
                // adapter's items are MenuItems.
                AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
                ListAdapter items = menu.getListView().getAdapter();
                contextMenu.clear();
                for (int i = 0; i < items.getCount(); i++) {
                    contextMenu.add((MenuItem) items.getItem(i));
                    System.out.println("  menu " + contextMenu.get(i).getGroupId() + ": " + contextMenu.get(i).getTitle());
                }
                // Dismissed so that show does not print the menu again as a dialog; its items stay
                // in contextMenu for pick.
                menu.dismiss();
                break;
            case "pick":
                for (MenuItem item : contextMenu) {
                    // Matches by group id and selects every item of that group in list order, so a
                    // group holding two items selects both.
                    if (item.getGroupId() == Integer.parseInt(argument)) {
                        activity.onContextItemSelected(item);
                    }
                }
                break;
            case "click":
                activity.findViewById(id).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id);
                break;
            case "allow":
                // The user allows what the screen asked for in Android's permission dialog.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // Granting before the callback means that a screen that checks the permission
                // again inside onRequestPermissionsResult finds it granted.
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission
                // asked for is reported as granted.
                int[] granted = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                break;
            case "wait":
                host.pass(Long.parseLong(argument));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + action);
        }
    }

    /** Prints the screen's title, the texts on it, its rows, the player, a dialog, toast or started activity, and saves its picture. */
    private void show() throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        printTexts(root, rows);
        if (rows != null) {
            // The player and the cache are looked up only for screens that have the recycler.
            AudioService player = host.service(AudioService.class);
            AudioCacheService cache = host.service(AudioCacheService.class);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                StringBuilder texts = new StringBuilder();
                collectTexts(row, texts);
                // Each child view is mapped to its adapter position and item, so rows print with
                // their real positions even when scrolled.
                AudioItem item = (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(rows.getChildAdapterPosition(row));
                CacheItem.CacheState cached = cache.getItem(item.uri).state;
                // For example "  row 2: Title | Artist (current)"; the cache tag is left out when
                // the state is null or NONE.
                System.out.println("  row " + rows.getChildAdapterPosition(row) + ":" + texts
                    + (row.isActivated() ? " (current)" : "") + (cached != null && cached != CacheItem.CacheState.NONE ? " [cache: " + cached + "]" : ""));
            }
            System.out.println("  player: " + player.getState() + " " + player.getNowPlayingText());
            // Only default sounds that are set are printed, so a screen that sets one shows it as
            // a new line.
            for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
                if (sound != null) {
                    System.out.println("  default sound " + type + ": " + sound);
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dismissing after printing stops the next show from printing the same dialog again.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            printTexts(dialog.getWindow().getDecorView(), null);
            dialog.dismiss();
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so that each toast is printed once.
            ShadowToast.reset();
        }
        // Robolectric removes the intent it returns here, so each started activity prints once. An
        // intent with an action prints the action and its EXTRA_TEXT; one without prints the
        // component's class name.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("  started: " + (started.getAction() == null ? started.getComponent().getClassName()
                : started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT)));
        }
        // The picture uses the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + (picture == 0 ? "" : "-" + picture) + ".png");
        picture++;
        // Creates target/screens/ under the working directory on the first save.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /**
     * Joins a row's texts in view order, the first after a space and the rest after " | ", e.g. "
     * Rain | Study Lab". Unlike printTexts it also takes hidden and empty texts.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            texts.append(texts.length() == 0 ? " " : " | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Prints the visible texts of the view, leaving out the list (its rows are printed apart). */
    private static void printTexts(View view, View list) {
        // An invisible view or the list hides its whole subtree, since the children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE || view == list) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), list);
            }
        }
    }
}
