/*
 * Holds a cook record with its temperature and battery series, detail choices, target and timing.
 * It converts to and from RecordCodable, which carries dates as seconds. getTarget reports the
 * target in either unit, and getTitle builds a display title from string-array resources when no
 * name is set.
 */
package com.brabetia.maverick.objects;

import android.content.Context;
import android.util.Log;

import com.brabetia.maverick.R;
import com.brabetia.maverick.ultils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Record {
    public List<Integer> temperatureList = new ArrayList<Integer>();
    public List<Integer> batteryList = new ArrayList<>();
    public int[] detailChoices;
    public final String id;
    public Date startDate;
    Date endDate;
    private int targetTemp = 0;
    private boolean fahrenheit = false;
    public int max = -1;
    public int min = 101;
    public int sec = 0;
    public String name = "";
    public int cookedSec = 0;
    public int restStartTime = 0;
    public int restDuration = 0;

    boolean favourite = false;

    /**
     * detailChoices is cloned, so later edits to the caller's array leave the record unchanged;
     * the temperature and battery lists start empty and grow through addData.
     */
    Record(String id, Date startDate, int startTemp, int[] detailChoices, int targetTemp, boolean fahrenheit) {
        this.id = id;
        this.startDate = startDate;
        this.detailChoices = detailChoices.clone();
        this.targetTemp = targetTemp;
        this.fahrenheit = fahrenheit;
    }

    /**
     * Dates come back from seconds since the epoch: a startDate of 1.5 becomes 1500 ms. The lists
     * are appended into the record's own fresh lists and detailChoice is cloned, so the record's
     * containers are its own.
     */
    public Record(RecordCodable item) {
        this.id = item.id;
        this.startDate = new Date((long) (item.startDate*1000.0));
        this.endDate = new Date((long) (item.endDate*1000.0));
        this.temperatureList.addAll(item.temperatureList);
        if(this.batteryList != null) this.batteryList.addAll(item.batteryList);
        this.detailChoices = item.detailChoice.clone();
        this.targetTemp = item.targetTemp;
        this.fahrenheit = item.fahrenheit;
        this.cookedSec = item.cookSec;
        this.sec = item.sec;
        this.max = item.max;
        this.min = item.min;
        this.name = item.name;
        this.favourite = item.favourite;
        this.restDuration = item.restDuration;
        this.restStartTime = item.restStartTime;
    }

    /**
     * Returns the stored value when the requested unit matches the stored one, and otherwise
     * converts and rounds. A stored 100 °C asked for in Fahrenheit gives 100*1.8+32 = 212, and a
     * stored 212 °F asked for in Celsius gives (212-32)/1.8 = 100.
     */
    public int getTarget(boolean fahrenheit){
        if((fahrenheit && this.fahrenheit) || (!fahrenheit && !this.fahrenheit)) {
            return targetTemp;
        }
        if(fahrenheit) {
            return Math.round((float)targetTemp*1.8f+32);
        } else{
            return Math.round(((float)targetTemp-32)/1.8f);
        }
    }

    public int getTargetTemp() {
        return targetTemp;
    }

    public boolean getFahrenheit() {
        return fahrenheit;
    }
    /**
     * Each call appends one temperature and one battery reading, so both lists grow in step.
     */
    void addData(int data, int battery){
        this.temperatureList.add(data);
        this.batteryList.add(battery);
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * A non-empty name wins. Otherwise detailChoices[0] picks the meat entry and also the row of
     * meatPart and doneness, while [1] and [2] index into that row.
     */
    public String getTitle(Context context){
        if(name != null && !name.equals("")) return name;
        String[][] guideCookMeat = new String[1][6];
        String[][] meatPart = new String[6][];
        String[][] doneness = new String[6][];
        guideCookMeat[0] = context.getResources().getStringArray(R.array.guide_cook_meat_array);
        meatPart[0] = context.getResources().getStringArray(R.array.meat_part_1);
        meatPart[1] = context.getResources().getStringArray(R.array.meat_part_2);
        meatPart[2] = context.getResources().getStringArray(R.array.meat_part_3);
        meatPart[3] = context.getResources().getStringArray(R.array.meat_part_4);
        meatPart[4] = context.getResources().getStringArray(R.array.meat_part_6);
        meatPart[5] = context.getResources().getStringArray(R.array.meat_part_7);
        doneness[0] = context.getResources().getStringArray(R.array.doneness1);
        doneness[1] = context.getResources().getStringArray(R.array.doneness2);
        doneness[2] = context.getResources().getStringArray(R.array.doneness3);
        doneness[3] = context.getResources().getStringArray(R.array.doneness4);
        doneness[4] = context.getResources().getStringArray(R.array.doneness6);
        doneness[5] = context.getResources().getStringArray(R.array.doneness7);
        String title = "";
        // An index out of range ends the try early. That includes the log line when detailChoices
        // has fewer than three entries. Parts already appended are kept, and only an empty title
        // falls back to custom_cook; choices {-1,0,0} fail at the first lookup and give
        // custom_cook.
        try{
            Log.i("Detail choice", detailChoices[0] + ", " + detailChoices[1] + ", " + detailChoices[2]);
            title += guideCookMeat[0][detailChoices[0]];
            title += " " + meatPart[detailChoices[0]][detailChoices[1]];
            title += " " + doneness[detailChoices[0]][detailChoices[2]];
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.i("ERROR", "ArrayIndexOutOfBoundsException");
            if(title.equals("")) title = context.getResources().getString(R.string.custom_cook);
        }

        // The custom label is appended when Utils.checkCustom reports so for these choices and the
        // Celsius target.
        if(checkCustom(context)) {
            return title + " " + context.getResources().getString(R.string.custom);
        }
        return title;
    }

    private boolean checkCustom(Context context) {
        return Utils.checkCustom(context, detailChoices,getTarget(false));
    }

    @Override
    public String toString() {
        return id;
    }
}
