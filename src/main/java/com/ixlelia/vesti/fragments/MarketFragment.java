/*
 * Shows a market item as a list. The factory stores the item's toString form, key and date in the
 * arguments, and onCreateView rebuilds a MarketItem from those strings, fills a header with its
 * image, date and title, and hands the item to MarketAdapter for the rows. It replaces
 * DetailsFragment's whole onCreateView, so none of the parent's news layout, image sizing or ad
 * loading runs, while the parent's lifecycle callbacks still do.
 */
package com.ixlelia.vesti.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.VestiPreferences;
import com.ixlelia.vesti.adapters.MarketAdapter;
import com.ixlelia.vesti.items.MarketItem;
import com.squareup.picasso.Picasso;

public class MarketFragment extends DetailsFragment {
    /**
     * Separate from DetailsFragment's private context and always the application context; the
     * parent's onAttach updates only its own field.
     */
    private Context context = VestiApplication.getAppContext();

    MarketItem marketItem;

    public static MarketFragment NewInstance(MarketItem curentItem) {
        Log.d("DetailsFragment", "NewInstance");
        Context context = VestiApplication.getAppContext();
        MarketFragment detailsFragment = new MarketFragment();
        detailsFragment.context = context;
        Bundle args = new Bundle();
        // onCreateView reads back the key, date and item string; the parent's onCreate reads
        // arg_page_number, which is not set here, so getInt yields 0.
        args.putString("current_market_key", curentItem.marketKey);
        args.putString("current_market_date", curentItem.itemDate);
        args.putString("current_index_array", curentItem.indexArray.toString());
        args.putString("current_market_item", curentItem.toString());
        args.putCharSequence("current_detail_date", curentItem.dateFromString(context));
        detailsFragment.setArguments(args);
        return detailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.market_fragment, container, false);
        getChildFragmentManager();
        ListView marketListView = (ListView) v.findViewById(R.id.marketListView);
        String marketItemString = getArguments().getString("current_market_item");
        String marketItemDate = getArguments().getString("current_market_date");
        String marketItemKey = getArguments().getString("current_market_key");
        Log.d("MarketFragment", "marketItemString: " + marketItemString);
        Log.d("MarketFragment", "marketItemDate: " + marketItemDate);
        Log.d("MarketFragment", "marketItemKey: " + marketItemKey);
        // Rebuilding relies on the MarketItem constructor accepting the toString form stored in
        // NewInstance.
        marketItem = new MarketItem(marketItemString, marketItemKey, marketItemDate);
        // Inflated without a parent and added as the list header, so it scrolls with the adapter
        // rows.
        View header = inflater.inflate(R.layout.market_header, null, false);

        ImageView marketImage = (ImageView) header.findViewById(R.id.marketImage);
        Picasso.with(VestiApplication.getAppContext()).load(marketItem.itemUrl).fit().centerCrop()
                .placeholder(R.drawable.image_placeholder_new).into(marketImage);


        TextView marketDate = (TextView) header.findViewById(R.id.marketDate);
        marketDate.setText(marketItem.dateFromString(context));
        VestiPreferences.getInstance().setTextStyleFromPrefsWithoutColor(marketDate, 0, false);

        TextView marketTitle = (TextView) header.findViewById(R.id.marketTitle);
        marketTitle.setText(marketItem.itemTitle);
        VestiPreferences.getInstance().setTextStyleFromPrefs(marketTitle, 8, false);

        marketListView.addHeaderView(header);

        MarketAdapter marketAdapter = new MarketAdapter(context, marketItem);
        marketListView.setAdapter(marketAdapter);
        return v;
    }


}
