/*
 * Holds the mutable state of one cook in progress: probe readings, target, timers, alerts and rest
 * period. The package-private constructor takes a full snapshot, copying the three lists item by
 * item into its own lists while keeping the detailChoices array by reference; setInterval then
 * advances the elapsed seconds.
 */
package com.brabetia.maverick.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OnGoingTask {
    public String probeId;
    public int current = 0;
    public int battery = 0;
    public int state = 1;
    public List<Integer> temperatureList = new ArrayList<>();
    List<Integer> batteryList = new ArrayList<>();
    public String id;
    public Date startDate;
    public boolean pause;
    public int targetTemp = 0;
    public boolean fahrenheit = false;
    public Integer sec = 0;
    public Integer cookSec = 0;
    public String name = "";
    public int[] detailChoices;
    public List<String> alertList = new ArrayList<>();
    public int restStartTime;
    public int restDuration;

    /**
     * temperatureList, batteryList and alerts must be non-null because each is iterated; later
     * changes to the caller's lists do not reach this task.
     */
    OnGoingTask(String probeId, int current,int battery,int state,String id, Date startDate, List<Integer> temperatureList, List<Integer> batteryList, int[] detailChoices, int targetTemp, boolean fahrenheit, Integer sec, Integer cookSec, String name, List<String> alerts, boolean pause, int restStartTime, int restDuration) {
        this.probeId = probeId;
        this.current = current;
        this.battery = battery;
        this.state = state;
        this.id = id;
        this.startDate = startDate;
        for (Integer item : temperatureList) this.temperatureList.add(item);
        for (Integer item : batteryList) this.batteryList.add(item);
        this.detailChoices = detailChoices;
        this.targetTemp = targetTemp;
        this.fahrenheit = fahrenheit;
        this.sec = sec;
        this.cookSec = cookSec;
        this.name = name;
        for (String item : alerts) this.alertList.add(item);
        this.pause = pause;
        this.restDuration = restDuration;
        this.restStartTime = restStartTime;
    }

    /**
     * Adds only while not paused and only positive steps: with sec at 30, setInterval(5) gives 35,
     * while setInterval(-5) or a paused task leaves 30.
     */
    public void setInterval(int num){
        if(!this.pause && num>0) this.sec+=num;

    }
}
