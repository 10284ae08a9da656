/*
 * Shows a four-page introduction whose images are decoded from the app's assets, with one
 * indicator dot per page. Selecting the last page reveals an account button and records in the
 * "intro" preferences that the intro was seen for the current app version. The skip control
 * records the same flag and opens MainActivity, while the account button opens AccountActivity;
 * both finish the host activity first.
 */
package com.synoria.smartbp.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synoria.smartbp.AccountActivity;
import com.synoria.smartbp.MainActivity;
import com.synoria.smartbp.R;
import com.synoria.smartbp.common.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A simple {@link Fragment} subclass.
 */
public class IntroFragment extends Fragment {

    /**
     * Every view field is cleared in onDestroyView.
     */
    ViewPager viewPager;
    ImageView page0, page1, page2, page3;
    TextView jumpHolder;
    View accountHolder;
    Button accountButton;

    /**
     * Page order and page count come from this array: getCount returns its length and
     * instantiateItem indexes it by position.
     */
    static String[] imageAssets = {
            "intro1.png",
            "intro2.png",
            "intro3.png",
            "intro4.png"
    };

    public static IntroFragment newInstance() {
        return new IntroFragment();
    }

    public IntroFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager_holder);
        page0 = (ImageView) view.findViewById(R.id.page0);
        page1 = (ImageView) view.findViewById(R.id.page1);
        page2 = (ImageView) view.findViewById(R.id.page2);
        page3 = (ImageView) view.findViewById(R.id.page3);
        jumpHolder = (TextView) view.findViewById(R.id.jump_holder);
        accountHolder = view.findViewById(R.id.account_holder);
        accountButton = (Button) view.findViewById(R.id.account_button_holder);

        // Indexed by page position in onPageSelected, so its length must match imageAssets.
        final ImageView[] pages = new ImageView[]{page0, page1, page2, page3};

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the dot for the selected position gets the page_now image; the other three
                // get page_normal.
                for (int j = 0; j < pages.length; j++) {
                    if (j == position) {
                        pages[j].setImageResource(R.drawable.page_now);
                    } else {
                        pages[j].setImageResource(R.drawable.page_normal);
                    }
                }

                // With four pages, the last one is position 3, which shows the account button and
                // stores the seen flag.
                if (position == pages.length - 1) {
                    accountHolder.setVisibility(View.VISIBLE);

                    SharedPreferences preferences = getActivity().getSharedPreferences("intro", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The key is "version" joined with Utils.getAppVersion's value, so the flag is
                    // stored per version; commit writes it before returning.
                    editor.putBoolean("version" + Utils.getAppVersion(getActivity()), true);
                    editor.commit();
                } else {
                    // Swiping back from the last page hides the account button again.
                    accountHolder.setVisibility(View.GONE);

                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageAssets.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, so an identity check is enough.
                return object == view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // Inflated without attaching, then added to the container further down, so the
                // returned object is the view that isViewFromObject compares against.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_intro_page_item, container, false);
                ImageView page = (ImageView) view.findViewById(R.id.image_page_holder);
                String assetName = imageAssets[position];

                AssetManager assets = getResources().getAssets();
                InputStream stream = null;
                try {
                    stream = assets.open(assetName);
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    page.setImageBitmap(bitmap);
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), e.getMessage(), e);
                } finally {
                    // The stream is closed whether decoding worked or not.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                container.addView(view);
                return view;
            }
        });


        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Activity activity = getActivity();
                activity.finish();
                // The activity is still usable as a Context right after finish, so the next screen
                // starts normally.
                activity.startActivity(new Intent().setClass(activity, AccountActivity.class));
            }
        });

        jumpHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Skipping stores the same per-version flag as reaching the last page, so both
                // count as having seen the intro.
                SharedPreferences preferences = getActivity().getSharedPreferences("intro", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("version" + Utils.getAppVersion(getActivity()), true);
                editor.commit();
                Activity activity = getActivity();

                activity.finish();
                activity.startActivity(new Intent().setClass(activity, MainActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {

        // References are dropped so the fragment does not hold on to the destroyed view hierarchy.
        viewPager = null;
        page0 = null;
        page1 = null;
        page2 = null;
        page3 = null;
        jumpHolder = null;
        accountHolder = null;
        accountButton = null;
        super.onDestroyView();
    }
}
