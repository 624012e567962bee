package com.valratro.fivexdesigns.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.objects.ImageData;

import java.util.ArrayList;

/**
 * The pictures the dashboard has received, kept so that it can show them again before asking the
 * server for more.
 */
public class ImageDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "images";

    public ImageDatabase(Context context) {
        super(context, "images.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, image TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * The stored pictures in the order they were added.
     */
    public ArrayList<ImageData> getImages() {
        ArrayList<ImageData> images = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "name", "image"},
                null, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ImageData data = new ImageData();
                data.id = cursor.getInt(0);
                data.name = cursor.getString(1);
                data.image = cursor.getString(2);
                images.add(data);
            }
        }
        return images;
    }

    public void addImage(ImageData data) {
        ContentValues values = new ContentValues();
        values.put("id", data.id);
        values.put("name", data.name);
        values.put("image", data.image);
        getWritableDatabase().insert(TABLE, null, values);
    }
}
