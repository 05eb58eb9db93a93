/*
 * Builds a bottom sheet whose title and rows of tappable text items are added through chained
 * calls, after builder() has inflated the layout and created the dialog. builder() must run before
 * any setter, addSheetItem or show, because those calls use the views and dialog it creates. Items
 * appear in the order they are added inside lLayout_content, and each row's position is fixed when
 * it is added.
 */
package com.dorteria.jyb.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorteria.jyb.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A sheet of items shown at the bottom of the screen. A tap on an item closes the sheet before its
 * listener runs.
 */
public class ActionSheetDialog {
    private Context context;
    private BottomSheetDialog dialog;
    private TextView txt_title;
    private LinearLayout lLayout_content;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
        txt_title = view.findViewById(R.id.txt_title);
        lLayout_content = view.findViewById(R.id.lLayout_content);
        dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        txt_title.setText(title);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    // A null color means the default one; which is the item's position, from 0
    public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, final OnSheetItemClickListener listener) {
        // The child count before this item is added is its index: the first item gets 0, the
        // second 1, and so on. It is final, so the click listener reports the index as it was when
        // the item was added.
        final int which = lLayout_content.getChildCount();
        TextView textView = new TextView(context);
        textView.setText(strItem);
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        // The padding of 36 above and below is in pixels, while setTextSize(18) is in scaled sp
        // units.
        textView.setPadding(0, 36, 0, 36);
        // Color.parseColor needs a #RRGGBB or #AARRGGBB string, so each SheetItemColor name must
        // have that form; Blue gives #037BFF.
        textView.setTextColor(Color.parseColor((color == null ? SheetItemColor.Blue : color).getName()));
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(which);
            }
        });
        lLayout_content.addView(textView);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    /**
     * Each constant holds the hex color string that addSheetItem applies to an item's text.
     */
    public enum SheetItemColor {
        Blue("#037BFF");

        private String name;

        SheetItemColor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
