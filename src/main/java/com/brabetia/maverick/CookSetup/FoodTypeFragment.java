/*
 * First page of the cook setup, where each food button stores its category in the probe's choice
 * slot 0 using CookSetupManager position constants. Most buttons then pass the probe to the
 * listener's nextPage. The custom button calls onCustomSelected instead. The buttons also set the
 * probe's rest time: beef and lamb keep a nonzero value or set it to 5, while pork, fish and
 * poultry reset it to 0. The cook profile and custom buttons leave the rest time as it is. The
 * page is only wired when the probe and listener come from the two-argument constructor.
 */
package com.brabetia.maverick.CookSetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.brabetia.maverick.R;
import com.brabetia.maverick.objects.DiscoveredBluetoothDevice;

public class FoodTypeFragment extends Fragment
{
    DiscoveredBluetoothDevice probe;
    FoodTypeFragmentListener foodTypeFragmentListener;

    public FoodTypeFragment(DiscoveredBluetoothDevice probe, FoodTypeFragmentListener foodTypeFragmentListener)
    {
        super();

        this.probe = probe;
        this.foodTypeFragmentListener = foodTypeFragmentListener;
    }

    /**
     * Required empty public constructor, for recreation by the framework. Probe and listener stay
     * null, so onCreateView returns the page unwired.
     */
    public FoodTypeFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_food_type2, container, false);
        if (probe == null)
            return view;

        Toolbar toolbar = view.findViewById(R.id.foodType2Toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The back arrow only notifies the listener; this fragment does no navigation
                // itself.
                foodTypeFragmentListener.back();
            }
        });

        view.findViewById(R.id.beefButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                probe.setChoice(0, CookSetupManager.BeefPosition, getContext());
                // Default rest time when none is set
                if(probe.getRestTimeSetting()==0)
                    probe.setRestTimeSetting(5);

                // Move to the next fragment
                foodTypeFragmentListener.nextPage(probe);
            }
        });

        view.findViewById(R.id.porkButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                probe.setChoice(0, CookSetupManager.PorkPosition, getContext());
                // Pork always clears the rest time, even one already set on this probe.
                probe.setRestTimeSetting(0);

                // Move to the next fragment
                foodTypeFragmentListener.nextPage(probe);
            }
        });

        view.findViewById(R.id.lambButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                probe.setChoice(0, CookSetupManager.LambPosition, getContext());
                // Like beef, lamb keeps an existing nonzero rest time and sets 5 only when it is
                // 0.
                if(probe.getRestTimeSetting()==0)
                probe.setRestTimeSetting(5);

                // Move to the next fragment
                foodTypeFragmentListener.nextPage(probe);
            }
        });

        view.findViewById(R.id.fishButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                probe.setChoice(0, CookSetupManager.FishPosition, getContext());
                // Fish clears the rest time just as pork does.
                probe.setRestTimeSetting(0);

                // Move to the next fragment
                foodTypeFragmentListener.nextPage(probe);
            }
        });

        view.findViewById(R.id.chickenButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                probe.setChoice(0, CookSetupManager.PoultryPosition, getContext());
                // Poultry also clears the rest time.
                probe.setRestTimeSetting(0);

                // Move to the next fragment
                foodTypeFragmentListener.nextPage(probe);
            }
        });

        view.findViewById(R.id.profileButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike the meat buttons, the cook profile button leaves the probe's rest time as
                // it was.
                probe.setChoice(0, CookSetupManager.CookProfilePosition, getContext());

                // Move to the next fragment
                foodTypeFragmentListener.nextPage(probe);
            }
        });

        view.findViewById(R.id.customButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Custom stores its choice in slot 0 but calls onCustomSelected, which takes no
                // probe, instead of nextPage.
                probe.setChoice(0, CookSetupManager.CustomCookPosition, getContext());
                foodTypeFragmentListener.onCustomSelected();
            }
        });

        return view;
    }

    /**
     * This class only calls back, nextPage and onCustomSelected. Unlike the doneness page's done,
     * this done takes no probe.
     */
    public interface FoodTypeFragmentListener
    {
        void nextPage(DiscoveredBluetoothDevice probe);
        void back();
        void done();
        void onCustomSelected();
    }
}
