/*
 * Mirrors Record in plain fields, with its dates stored as seconds since the epoch instead of Date
 * objects; Record(RecordCodable) performs the reverse mapping.
 */
package com.brabetia.maverick.objects;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RecordCodable {
    String id;
    double startDate;
    double endDate;
    List<Integer> temperatureList = new ArrayList<Integer>();
    List<Integer> batteryList = new ArrayList<>();
    int targetTemp;
    int[] detailChoice;
    int max;
    int min;
    int cookSec;
    int sec;
    boolean fahrenheit;
    String name;
    boolean favourite;
    int restStartTime;
    int restDuration;

    /**
     * Both dates of item must be set, since each is read with getTime; 1500 ms becomes 1.5. Lists
     * are appended and detailChoices cloned, so this copy holds its own containers, and a null
     * name is stored as an empty string.
     */
    public RecordCodable(Record item){
        this.id = item.id;
        this.targetTemp = item.getTargetTemp();
        this.startDate = (item.startDate.getTime()/1000.0);
        this.endDate = (item.endDate.getTime()/1000.0);
        Log.d("TAG", "startDate = " + this.startDate);
        this.temperatureList.addAll(item.temperatureList);
        this.batteryList.addAll(item.batteryList);
        this.detailChoice = item.detailChoices.clone();
        this.max = item.max;
        this.min = item.min;
        this.cookSec = item.cookedSec;
        this.sec = item.sec;
        this.fahrenheit = item.getFahrenheit();
        this.name = item.name;
        if(item.name == null) this.name = "";
        this.favourite = item.favourite;
        this.restDuration = item.restDuration;
        this.restStartTime = item.restStartTime;
    }
}
