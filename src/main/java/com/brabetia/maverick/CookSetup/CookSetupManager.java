/*
 * Keeps the user's target temperatures for each food type and a list of named cook profiles, both
 * persisted as JSON through Gson in the "UserData" shared preferences. A single instance, created
 * on the first getInstance call, loads saved temperature tables over the built-in defaults and
 * then loads the profiles. Temperatures live in two parallel three-level tables, one for values
 * and one for whether each value is in Fahrenheit, both addressed by a three-element index. Each
 * method that changes data updates memory first and then rewrites the whole table pair or profile
 * list to preferences, and reads convert between Celsius and Fahrenheit on the fly.
 */
package com.brabetia.maverick.CookSetup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brabetia.maverick.ultils.Utils;

import java.util.ArrayList;

public class CookSetupManager {
    /**
     * Factory defaults in Celsius, one row per food type and one entry per level within that row;
     * restoreDefaultTemp reads it with the first and third index, and its row count is what
     * getNumberOfFoodType returns.
     */
    private static final int[][] temperatureTemplate = {
            {74, 68, 63, 57, 52}, // Beef
            {71, 66, 63}, // Pork
            {74, 68, 63, 57}, // Lamb
            {77}, // Poultry
            {71, 60, 54, 52}, // fish
            {77}, // Turkey
    };
    /**
     * Row indices into the temperature tables, in the same order as the rows of
     * temperatureTemplate and temperatureTemplate2.
     */
    public static final int BeefPosition = 0;
    public static final int PorkPosition = 1;
    public static final int LambPosition = 2;
    public static final int PoultryPosition = 3;
    public static final int FishPosition = 4;
    public static final int TurkeyPosition = 5;
    public static final int UnselectedPosition = -1;

    public static final int CustomCookPosition = -2;
    public static final int CookProfilePosition = -3;

    public static final int CutOfMeatChoicePosition = 1;
    public static final int DonenessChoicePosition = 2;
    public static final int FoodTypeChoicePosition = 0;

    public static final int CookProfileLimit = 10;

    /**
     * Static, so the list is shared across instances; loadCookProfiles replaces it wholesale, and
     * getCookProfiles returns this same list, so edits made through that reference are not saved
     * until a store call.
     */
    private static ArrayList<CookProfile> cookProfiles = new ArrayList<>();

    /**
     * Editable temperatures, indexed by food type, then a row within that type, then a position
     * matching the same food type's row of temperatureTemplate; every row starts as a copy of that
     * default row. The number of rows varies by type, e.g. six for Beef and seven for Pork.
     */
    private int[][][] temperatureTemplate2 = {
            {
                    {74, 68, 63, 57, 52},
                    {74, 68, 63, 57, 52},
                    {74, 68, 63, 57, 52},
                    {74, 68, 63, 57, 52},
                    {74, 68, 63, 57, 52},
                    {74, 68, 63, 57, 52}
            }, // Beef
            {
                    {71, 66, 63},
                    {71, 66, 63},
                    {71, 66, 63},
                    {71, 66, 63},
                    {71, 66, 63},
                    {71, 66, 63},
                    {71, 66, 63}
            }, // Pork
            {
                    {74, 68, 63, 57},
                    {74, 68, 63, 57},
                    {74, 68, 63, 57},
                    {74, 68, 63, 57},
                    {74, 68, 63, 57}
            }, // Lamb
            {
                    {77},
                    {77},
                    {77},
                    {77},
                    {77},
            }, // Poultry
            {
                    {71, 60, 54, 52},
                    {71, 60, 54, 52},
                    {71, 60, 54, 52},
                    {71, 60, 54, 52},
                    {71, 60, 54, 52}
            }, // Fish
            {
                    {77},
                    {77},
                    {77},
                    {77},
                    {77},
            } // Turkey
    };

    /**
     * Parallel to temperatureTemplate2 with the same shape; true marks the matching value as
     * Fahrenheit, and all entries start false, so the defaults are Celsius.
     */
    private boolean[][][] fahrenheitTemplate2 = {
            {
                    {false, false, false, false, false,},
                    {false, false, false, false, false,},
                    {false, false, false, false, false,},
                    {false, false, false, false, false,},
                    {false, false, false, false, false,},
                    {false, false, false, false, false,},
            },// Beef
            {
                    {false, false, false},
                    {false, false, false},
                    {false, false, false},
                    {false, false, false},
                    {false, false, false},
                    {false, false, false},
                    {false, false, false},
            }, // Pork
            {
                    {false, false, false, false},
                    {false, false, false, false},
                    {false, false, false, false},
                    {false, false, false, false},
                    {false, false, false, false},
            }, // Lamb
            {
                    {false},
                    {false},
                    {false},
                    {false},
                    {false},
            }, // Poultry
            {
                    {false, false, false, false},
                    {false, false, false, false},
                    {false, false, false, false},
                    {false, false, false, false},
                    {false, false, false, false},
            }, // Fish
            {
                    {false},
                    {false},
                    {false},
                    {false},
                    {false},
            }, // Turkey
    };

    public static final int FoodTypeGuideCookPosition = 0;
    public static final int CutOfMeatGuideCookPosition = 1;
    public static final int DonenessGuideCookPosition = 2;
    public static final int RestTimeGuideCookPosition = 3;

    private CookSetupManager(Context context) {
        restoreTemperatureSettings(context);
        loadCookProfiles(context);
    }

    public static int getNumberOfFoodType() {
        return temperatureTemplate.length;
    }

    private static CookSetupManager INSTANCE;

    /**
     * Lazily creates the single instance; only the first call's context is used for loading, and
     * later calls ignore the argument.
     */
    public static CookSetupManager getInstance(Context context) {
        if (INSTANCE == null) INSTANCE = new CookSetupManager(context);
        return INSTANCE;
    }

    /**
     * Copies saved rows over the defaults only where the saved row has the same length at the same
     * food type and row position, covering just the overlap of both outer levels. Saved data from
     * a differently shaped table therefore loads without index errors, and rows that don't match
     * keep their defaults. The saved row array itself is adopted rather than its values copied.
     */
    private void mergeArrayDimensionInt(int[][][] arr1, int[][][] arr2) {
        int minD1 = Math.min(arr1.length, arr2.length);
        for(int i=0; i<minD1; i++){
            int minD2 = Math.min(arr1[i].length, arr2[i].length);
            for(int j=0; j<minD2; j++){
                if(arr1[i][j].length == arr2[i][j].length)
                    arr1[i][j] = arr2[i][j];
            }
        }
    }

    /**
     * Same merge as mergeArrayDimensionInt, applied to the unit flags.
     */
    private void mergeArrayDimensionBool(boolean[][][] arr1, boolean[][][] arr2) {
        int minD1 = Math.min(arr1.length, arr2.length);
        for(int i=0; i<minD1; i++){
            int minD2 = Math.min(arr1[i].length, arr2[i].length);
            for(int j=0; j<minD2; j++){
                if(arr1[i][j].length == arr2[i][j].length)
                    arr1[i][j] = arr2[i][j];
            }
        }
    }

    public void restoreTemperatureSettings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // An absent key yields the empty-string default, in which case the built-in table is left
        // as it is.
        String json = sharedPreferences.getString("temperatureTemplate2", "");
        if (!json.equals("")) {
            int[][][] temp = gson.fromJson(json, new TypeToken<int[][][]>() {}.getType());
            mergeArrayDimensionInt(temperatureTemplate2, temp);
        }
        json = sharedPreferences.getString("fahrenheitTemplate2", "");
        if (!json.equals("")) {
            boolean[][][] temp = gson.fromJson(json, new TypeToken<boolean[][][]>() {}.getType());
            mergeArrayDimensionBool(fahrenheitTemplate2, temp);
        }
    }

    public void storeTemperatureSettings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(temperatureTemplate2);
        Log.d("TAG", "json = " + json);
        editor.putString("temperatureTemplate2", json);

        json = gson.toJson(fahrenheitTemplate2);
        Log.d("TAG", "json = " + json);
        editor.putString("fahrenheitTemplate2", json);

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    public void restoreDefaultTemp(Context context, int[] index) {
        // Requires exactly three indices. The default is taken from temperatureTemplate by food
        // type and the third index, ignoring the middle one, since every row of a type starts from
        // the same defaults; the flag is reset to Celsius to match.
        if (index.length != 3) return;
        try {
            temperatureTemplate2[index[0]][index[1]][index[2]] = temperatureTemplate[index[0]][index[2]];
            fahrenheitTemplate2[index[0]][index[1]][index[2]] = false;
            storeTemperatureSettings(context);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored value, converted and rounded as in CookProfile.getTarget when its unit
     * differs from the one asked for; an out-of-range or too-short index is caught and gives -1.
     */
    public int getTemperatureSettingValue(int[] index, boolean toFahrenheit) {
        try {
            boolean isFahrenheit = fahrenheitTemplate2[index[0]][index[1]][index[2]];
            int value = temperatureTemplate2[index[0]][index[1]][index[2]];
            if ((toFahrenheit && isFahrenheit) || (!toFahrenheit && !isFahrenheit)) {
                return value;
            } else if (toFahrenheit) {
                return Math.round(value * 1.8f + 32);
            } else {
                return Math.round((value - 32) / 1.8f);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void changeTemperatureSettings(Context context, int[] index, int newValue, boolean fahrenheit) {
        try {
            // Both tables share one shape, so an index that fits one fits the other; an
            // out-of-range index throws on the first write, before anything is saved.
            temperatureTemplate2[index[0]][index[1]][index[2]] = newValue;
            fahrenheitTemplate2[index[0]][index[1]][index[2]] = fahrenheit;
            storeTemperatureSettings(context);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void storeCookProfiles(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(cookProfiles);
        Log.d("TAG", "json = " + json);
        editor.putString("cookProfiles", json);

        editor.apply();
    }

    public void loadCookProfiles(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = sharedPreferences.getString("cookProfiles", "");
        // Gson rebuilds each CookProfile from its stored fields; when nothing is stored, the
        // current list is kept.
        if (!json.equals("")) cookProfiles = gson.fromJson(json, new TypeToken<ArrayList<CookProfile>>(){}.getType());
    }

    public void addCookProfile(Context context, String name, int value, boolean fahrenheit) {
        cookProfiles.add(new CookProfile(name, value, fahrenheit));
        storeCookProfiles(context);
    }

    public void removeCookProfile(Context context, int position) {
        // position must be a valid list index, otherwise remove throws and nothing is stored.
        cookProfiles.remove(position);
        storeCookProfiles(context);
    }

    public void modifyCookProfile(Context context, int position, String newName, int newValue, boolean fahrenheit) {
        CookProfile cp = cookProfiles.get(position);
        if (cp != null) {
            // Edits the profile in place, writing its package-visible name directly, and then
            // saves the whole list.
            cp.name = newName;
            cp.setValue(newValue, fahrenheit);
            storeCookProfiles(context);
        }
    }

    public ArrayList<CookProfile> getCookProfiles() {
        return cookProfiles;
    }

    /**
     * Builds display labels in the app's current unit as reported by Utils.isFahrenheit, e.g. a
     * profile stored as 74 °C shows as "Name (165°F)" when Fahrenheit is chosen; the array has one
     * label per profile, in list order.
     */
    public String[] getCookProfilesNames(Context context) {
        String[] names = new String[cookProfiles.size()];
        boolean toFahrenheit = Utils.isFahrenheit(context);
        for (int i=0; i<cookProfiles.size(); i++) {
            names[i] = cookProfiles.get(i).name + " (" + cookProfiles.get(i).getTarget(toFahrenheit) + (toFahrenheit ? "°F" : "°C") + ")";
        }
        return names;
    }
}
