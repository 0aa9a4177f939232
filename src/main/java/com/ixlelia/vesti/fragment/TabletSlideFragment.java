/*
 * Builds a tablet news screen: a horizontal pager with one page per news category, each page a
 * table of article cells, plus a side menu of categories that switches the pager. FillNewScreens
 * builds every page through getScreenView from the categories that loadCategories fetches and the
 * articles AbstractArticle returns, so it needs vf, menuList and mCategoriesList, which
 * onCreateView sets first. Each cell keeps its picture source in the thumbnail's
 * contentDescription; showImagesForScreen decodes pictures for a page and hideImagesInScreen
 * clears them as pages switch. The static currentScreen is shared by the pager listener, the menu
 * adapter, which highlights the active item, and the saved state. A broadcast receiver, registered
 * in onActivityCreated and unregistered in onDestroyView, rebuilds the pages when NewsLoader
 * reports an update.
 */
package com.ixlelia.vesti.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.ixlelia.vesti.MainActivity;
import com.ixlelia.vesti.R;
import com.ixlelia.vesti.VestiApplication;
import com.ixlelia.vesti.activity.NewArticleActivity;
import com.ixlelia.vesti.api.NewsLoader;
import com.ixlelia.vesti.database.TableImages;
import com.ixlelia.vesti.objects.AbstractArticle;
import com.ixlelia.vesti.objects.Article;
import com.ixlelia.vesti.objects.CategoriesList;
import com.ixlelia.vesti.objects.Index;
import com.ixlelia.vesti.utils.HorizontalPager;
import com.ixlelia.vesti.utils.SlideHolder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class TabletSlideFragment extends SherlockFragment {
	
	public void refreshView () {

	}
	
	/**
	 * Index of the page the pager shows. Because it is static it outlives a fragment instance, and
	 * the static MenuAdapter can read it. It is also saved to the bundle in onSaveInstanceState.
	 */
	public static int currentScreen = 0;
	/**
	 * One entry per pager page and per menu item, in the same order. If loadCategories catches an
	 * exception, the field keeps its previous value, which is null before the first load.
	 */
	private CategoriesList mCategoriesList;
	/**
	 * Registered in onActivityCreated and unregistered in onDestroyView, so these two calls must
	 * stay paired.
	 */
	private RefreshObserver mReceiver = new RefreshObserver();
	/**
	 * Set in onCreateView and nulled in onDestroyView. The image helpers, the menu click handler
	 * and the receiver all use it, so they work only between those two callbacks.
	 */
	private HorizontalPager vf = null;
	private ListView menuList;
	private MenuAdapter menuAdapter;
	
    private HorizontalPager.OnScreenSwitchListener mOnScreenSwitchListener =
            new HorizontalPager.OnScreenSwitchListener() {
        @Override
        public void onScreenSwitched(int screen) {
        	// Runs when the page changes, and also on page 0 even when unchanged. Trace for a
        	// switch from 2 to 3: page 2 is cleared, then pages 3, 2 and 4 are loaded, so the page
        	// left behind is filled again because it is a neighbour. The next page is loaded only
        	// while screen < 6, so at most page 6 gets pictures this way. showImagesForScreen
        	// skips any index that has no child.
        	if(screen != currentScreen || screen == 0)
        	{
	        	hideImagesInScreen(currentScreen);
	        	showImagesForScreen(screen);
	        	if(screen > 0)
	        		showImagesForScreen(screen - 1);
	        	if(screen < 6)
	        		showImagesForScreen(screen + 1);
	        	currentScreen = screen;
        	}
            // The slide-out menu can be dragged only while page 0 is shown.
            MainActivity.mSlideHolder.setEnabled(false);
            if (screen == 0)
            	MainActivity.mSlideHolder.setEnabled(true);
            // MenuAdapter picks the active layout by comparing each position with currentScreen,
            // so the list is redrawn after it changes.
            menuAdapter.notifyDataSetChanged();
        }
    };
	
    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public TabletSlideFragment() {
    }
    
    /*
     * Включаем элементы action bar-а
     * */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    	// The preference value "1" gives portrait. Any other value, including the default "2",
    	// gives landscape. onResume and onActivityCreated repeat the same check.
    	if (PreferenceManager.getDefaultSharedPreferences(getActivity())
    			.getString("orientation", "2").equals("1") )
    		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	else
    		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
   	  	// Делаем action bar
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // Инфлейтим его css
        View topview = inflater.inflate(R.layout.v2_topbar, null);
        // Задаем параметры
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        // Включаем элементы
        // menu
        ImageButton menuButton = (ImageButton) topview.findViewById(R.id.menu_switch);
        // Toggles the holder stored in MainActivity.mSlideHolder, which is assigned further down
        // in this method, before any click can arrive.
        menuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	MainActivity.mSlideHolder.toggle();
            }
        });
        // play
        ImageButton airButton = (ImageButton) topview.findViewById(R.id.menu_play);
        // Delegates to MainActivity's static playAir.
        airButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	MainActivity.playAir();
            }
        });
        ImageButton settingsButton = (ImageButton) topview.findViewById(R.id.menu_settings);
        // Delegates to MainActivity's static openSettings.
        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	MainActivity.openSettings();
            }
        });        
        // делаем задуманный action bar
        actionBar.setCustomView(topview, layout);
        // Without this flag the action bar does not show the custom view set just above.
        actionBar.setDisplayShowCustomEnabled(true);
        
        // Инфлейтим непосредственно параметры вьюшки
        View rootView = inflater.inflate(R.layout.tablet_slide_activity, null);
    	// получаем list flip с лентой новостей
        vf = (HorizontalPager) rootView.findViewById(R.id.list_flip);
        // цепляем к нему OnScreenSwitchListener
        vf.setOnScreenSwitchListener(mOnScreenSwitchListener);
        
        // Publishes this layout's slide holder in a static field of MainActivity. The field is
        // replaced each time the view is created, so MainActivity always works with the current
        // view's holder.
        MainActivity.mSlideHolder = (SlideHolder) rootView.findViewById(R.id.slideHolder);
        // get ListView from view
        menuList = (ListView) rootView.findViewById(R.id.menu);
        
        // load categories
        loadCategories();
        // The pages are not built here; onActivityCreated fills the pager once the activity
        // exists.
        return rootView;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    /*
     * После восстановления применяем ориентацию и показываем картинки текущего экрана
     * */
    @Override
    public void onResume() {
    	super.onResume();
    	// Both branches reload the pictures of currentScreen; only the requested orientation
    	// differs.
    	if (PreferenceManager.getDefaultSharedPreferences(getActivity())
    			.getString("orientation", "2").equals("1") ) {
    		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		showImagesForScreen(currentScreen);
    	}
    	else {
    		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		showImagesForScreen(currentScreen);
    	}
    }
    /*
     * При уничтожении вьюхи очищаем пейджер и отписываемся от обновлений
     * */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pages are removed before the reference is dropped. After this, vf is null until
        // onCreateView runs again.
        vf.removeAllViews();
        vf = null;
        // Matches the registerReceiver call in onActivityCreated. Without it the receiver would
        // still call FillNewScreens with a null vf.
        getActivity().unregisterReceiver(mReceiver);
    }
    /*
     * Сбрасываем mChildFragmentManager через рефлексию.
     * */
    @Override
    public void onDetach() {
        super.onDetach();

        // Uses reflection to clear the support Fragment's private mChildFragmentManager after
        // detach. If the field is missing or not writable, the exception is rethrown as a
        // RuntimeException, so detach then fails.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    
    /*
     * сохраняем текущую вьюху в бандл для восстановления после рестарта фрагмента
     * */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Read back in onActivityCreated. Because the field is static, it also keeps its value
    	// within the same process without the bundle.
    	outState.putInt("currentScreen", currentScreen);
    }
    /*
     * При создании, заполняем лист флипы контентом, проверяем настройки ориентации, и вьюху которая была до рестарта фрагмента, и раскладываем на нее лист.
     * */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// A saved bundle overrides the static currentScreen; with no bundle the static value is
    	// kept.
    	super.onActivityCreated(savedInstanceState);
        // set current screen
        if (savedInstanceState != null)
        	currentScreen = savedInstanceState.getInt("currentScreen");
    	if (PreferenceManager.getDefaultSharedPreferences(getActivity())
    			.getString("orientation", "2").equals("1") )
    		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	else
    		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	
    	// With retain off, the fragment is recreated along with its activity, so onCreateView and
    	// this method run again for the new view.
    	setRetainInstance(false);
    	
        // Needs the vf, menuList and mCategoriesList that onCreateView sets, which is why it runs
        // here and not in onCreate.
        FillNewScreens();
        
        // Registered only after the pages exist, so the first update broadcast rebuilds a complete
        // view.
        getActivity().registerReceiver(mReceiver,
                new IntentFilter(NewsLoader.ACTION_UPDATED));
        
        // Restores the saved page without animation. The slide-out menu is disabled because the
        // restored page is not page 0.
        if (currentScreen > 0) {
        	vf.setCurrentScreen(currentScreen, false);
            MainActivity.mSlideHolder.setEnabled(false);
            if (currentScreen == 0)
            	MainActivity.mSlideHolder.setEnabled(true);
        } else
        	vf.setCurrentScreen(0, false);
    }
    /*
     * Создаем вьюхи из ленты, и закидываем их в listFlip
     * */
    public void FillNewScreens()
    {
        // Old pages are removed first, so calling this again never duplicates pages.
        vf.removeAllViews();
    	// With no articles at all the pager stays empty, but the menu adapter and click handler
    	// below are still set up.
    	if (AbstractArticle.getArticles(getActivity()).size() > 0) {      	
	        vf.addView(getScreenView(0));
	        // Only page 0 gets pictures right away. Other pages get them through the screen-switch
	        // listener.
	        showImagesForScreen(0);
	        // Page index equals category index, which lets the menu position map straight to a
	        // page.
	        for(int page = 1; page < mCategoriesList.size(); page++)
	        	vf.addView(getScreenView(page));
    	} else {
    		vf.removeAllViews();
        }      
	    // цепляем к нему OnScreenSwitchListener
        vf.setOnScreenSwitchListener(mOnScreenSwitchListener);
        // A new adapter each rebuild, so the menu follows a reloaded categories list.
        menuAdapter = new MenuAdapter(mCategoriesList, getActivity());
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new OnItemClickListener() {
        	/**
        	 * Вызывается когда пользователь кликнул на пункт меню категорий
        	 * 
        	 * @param position index из меню
        	 */
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
        		// The menu position doubles as the page index because pages are added in category
        		// order.
        		vf.setCurrentScreen(position, true);	// переключаем экран на нужность экран из панели выбора категорий маню
        		MainActivity.mSlideHolder.toggle();	// переключаемся обратно на ленту (главную вьюху), в фоновом режиме панель выбора категорий закрывается
	        }
        });
        // Asks the VM to collect garbage after the old pages have been dropped.
        System.gc();
    }
    /*
     * Создаем View из xml.
     * */
	public View getScreenView(int screen) {
    	// получаем ширину и высоту устройства
		int width,height;
        // The full display size in pixels drives the cell widths below.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        
        // считаем, сколько помистится картинок определенного размера.
        int rec_width = 250;
        // width / rec_width is integer division, so the result is already the floor: 1280 px gives
        // 5 cells and 1200 px gives 4.
        int cells_count = (int) Math.ceil(width / rec_width);	// получим нужное нам количество картинок в строку
        // Also integer division before widening to float: 1280 / 5 = 256 and 1200 / 4 = 300.
        float exact_width = width / cells_count;				// и получим идеальную ширину картинки
                
        LayoutInflater infalInflater = getActivity().getLayoutInflater();
        View view = infalInflater.inflate(R.layout.grid, null);
        PullToRefreshScrollView sc = (PullToRefreshScrollView)view.findViewById(R.id.scrollView);
        
        // Pulling works only from the top of the page.
        sc.setMode(Mode.PULL_FROM_START);
        sc.setPullToRefreshOverScrollEnabled(false);
       
        // A pull removes every page at once and asks MainActivity to reload the articles. The
        // pages come back only when FillNewScreens runs again, as it does on the update broadcast.
        sc.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
        	@Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        		vf.removeAllViews();
        		refreshView.setShowViewWhileRefreshing(false);
        		MainActivity.reloadArticles();
            }
        });

        // Articles for this page's category. An empty list leaves the inflated grid layout as it
        // is.
        ArrayList<AbstractArticle> articles = AbstractArticle.getArticlesByCategory (getActivity(), mCategoriesList.get(screen));

        // Если есть что читать, получаем
        if (articles.size() == 0) {

        } else {
	        // Category page 3 uses a fixed layout of three full-width rows. It reads articles 0, 1
	        // and 2, so with fewer articles that category takes the usual grid.
	        if (screen == 3 && articles.size() >= 3) {
	        	TableLayout tl = (TableLayout) view.findViewById(R.id.tableView);
	        	tl.removeAllViews();
	        	TableRow tr1 = new TableRow(getActivity());
		        tr1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		        View first_child = getElementView(0, tr1, articles.get(0));
		    	TableRow.LayoutParams l_params; 
		    	// Every row on this page is the full display width. The same params object is
		    	// shared by all three cells.
		    	l_params = new TableRow.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		    	first_child.setLayoutParams(l_params);
		        tr1.addView(first_child);
		        
		        TableRow tr2 = new TableRow(getActivity());
		        tr2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		        View second_child = getElementView(1, tr2, articles.get(1));
		        second_child.setLayoutParams(l_params);
		        tr2.addView(second_child);
		        
		        TableRow tr3 = new TableRow(getActivity());
		        tr3.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		        View third_child = getElementView(2, tr3, articles.get(2));
		        third_child.setLayoutParams(l_params);
		        tr3.addView(third_child);
		        
		        tl.addView(tr1, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		        tl.addView(tr2, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		        tl.addView(tr3, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                // The section label shows the category title and is raised above the table.
                RelativeLayout sectionLabel = (RelativeLayout) view.findViewById(R.id.section);
                TextView sectionName = (TextView) view.findViewById(R.id.sectionName);
                sectionName.setText(mCategoriesList.get(screen).getTitle());
                sectionLabel.bringToFront();
	        } else {	    
		        // Grid layout. The first row holds the lead article, two cells wide, next to a
		        // nested table with the remaining cells_count - 2 columns. Loop rows 0 and 1 fill
		        // that nested table, and later rows are appended to tl as full-width rows.
		        TableLayout tl = (TableLayout) view.findViewById(R.id.tableView);
		        tl.removeAllViews();
		        TableRow tr1 = new TableRow(getActivity());
		        tr1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                // Inflated against tl, so its layout params are replaced at once with TableRow
                // params.
                View first_child = getElementView ( 0, tl, articles.get(0));
		    	TableRow.LayoutParams l_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    	// Two cells wide: 256 * 2 = 512 px with 5 cells of 256.
		    	l_params.width = (int) exact_width*2;
		    	// The span is set only when there are more articles than two full rows of cells,
		    	// for example more than 10 with 5 cells.
		    	if (articles.size() > cells_count*2)
		    		l_params.span = 2;
		        first_child.setLayoutParams (l_params);
		        tr1.addView(first_child);
                TableLayout second_table = new TableLayout(getActivity());
		    	TableRow.LayoutParams r_params = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    	r_params.gravity = Gravity.RIGHT;
		    	// Takes the rest of the row: (5 - 2) * 256 = 768 px, and 512 + 768 = 1280.
		    	r_params.width = (int) ((cells_count - 2) * exact_width);
                if (articles.size() > cells_count*2)
                    r_params.span = cells_count - 2;
		        tr1.addView(second_table, r_params);
		        tl.addView(tr1, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		        
		        // Counts grid slots skipped for the lead article, so i - passed is the article
		        // index for slot i. It reaches 3 after loop rows 0 and 1: slot 0 stays 0, then
		        // slots 1, c and c+1 each add one.
		        int passed = 0;
		        // Получаем кол-во рядов
		        // The lead article covers three cells more than one, so the last article falls in row
		        // (size + 2) / cells_count, the last row built.
		        int strings_count = (articles.size() + 2) / cells_count;
		        // At least two loop rows are built, so the nested table always gets both its rows.
		        // Example: 14 articles and 5 cells give (14 + 2) / 5 = 3, so loop rows 0 to 3 are
		        // built.
		        if (strings_count < 2) strings_count = 2;
		        // Used as the number of cells per row for the colouring. row counts slots
		        // 1..cells_count within the current loop row.
		        int rows_count = cells_count;
		        for (int stringi = 0; stringi<=strings_count; stringi++) {
		        	int row = 0;
		        	// Full-width rows from loop row 2 on. With passed = 3, slot i holds article i
		        	// - 3: for 14 articles and 5 cells, row 2 holds articles 7 to 11 and row 3
		        	// holds 12 and 13.
		        	if (stringi != 0 && stringi != 1) {
		            	TableRow tr = new TableRow(getActivity());
		            	tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		            	
		                for (int i = stringi*cells_count; i < stringi*cells_count + cells_count; i++) {
		                	row++;
		                	if (i-passed < articles.size()) {
		                		View child = getElementView ( i-passed, tr, articles.get(i-passed));
		                		// The cast works because the child was inflated against a
		                		// TableRow.
		                		TableRow.LayoutParams params = (TableRow.LayoutParams)child.getLayoutParams();
		                		View cell_back_view = child.findViewById(R.id.cell_back);
		                		// ставим цвета ячейкам
		                		if (rows_count > 2) {
		                			// In each row, the second-to-last cell gets the mid grey and
		                			// the last gets the darkest grey. With two or fewer cells per
		                			// row, every cell gets the lightest grey.
		                			if (row == rows_count - 1) // предпоследний
		                				cell_back_view.setBackgroundColor(Color.rgb(205,205,205));
		                			else if (row == rows_count) // последний
		                				cell_back_view.setBackgroundColor(Color.rgb(175,175,175));
		                			else
		                				cell_back_view.setBackgroundColor(Color.rgb(236,236,236));                    				
		                		} else // если в ряду всего два элемента - цвет всегда такой
		                			cell_back_view.setBackgroundColor(Color.rgb(236,236,236));
		                		
		                		if (stringi == 0 && i == 0) {
		                			params.width = (int) exact_width;
		                			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		                			tl.addView(child);
		                		}
		                		else {
		                			params.width = (int)exact_width;
		                			tr.addView(child);
		                		}
		                	}
		                }
	                	int i = row + passed;
	                	// добиваем ряд пустыми ячейками
	                	int nmod = (articles.size() - passed) % cells_count;
	                	for(int j = 0; j <= nmod; j++){
			                // Inflated against tr, so the cast to TableRow params on the next line
			                // holds.
			                View child = getElementEmptyView(tr);
			            	TableRow.LayoutParams params = (TableRow.LayoutParams)child.getLayoutParams();
                        	params.width = (int)exact_width;
			            	tr.addView(child);
	                	}
	                	
		            	tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		        	} else {
		            	// Loop rows 0 and 1, which sit in the nested table beside the lead
		            	// article.
		            	TableRow tr = new TableRow(getActivity());
		            	tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		            	
		                for (int i = stringi*cells_count; i < stringi*cells_count + cells_count; i++) {
		                	row++;
		                	if (i-passed < articles.size()) {
		                		// The first two slots of each of these rows lie under the
		                		// two-by-two lead article, so they get no cell. Row 0 therefore
		                		// shows articles 1 to c-2, and row 1 shows c-1 to 2c-4.
		                		if (i == stringi*cells_count || i == stringi*cells_count+1) {
		                			if (i > 0)
		                				passed++;
		                		}
		                		else {
		                			View child = getElementView ( i-passed, tr, articles.get(i-passed));
		                			TableRow.LayoutParams params = (TableRow.LayoutParams)child.getLayoutParams();
		                			if (stringi == 0 && i == 0) {
		                				params.width = (int) exact_width;
		    	                    	params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		                    			tl.addView(child);
		                			} else {
		                    			View cell_back_view = child.findViewById(R.id.cell_back);
		                    			// ставим цвета ячейкам
		                    			if (rows_count > 2) {
			                    			// Slots 1 and 2 are skipped, but row still counts
			                    			// them, so the colours match the column positions of
			                    			// the full-width rows.
			                    			if (row == rows_count - 1) // предпоследний
			                    				cell_back_view.setBackgroundColor(Color.rgb(205,205,205));
			                    			else if (row == rows_count) // последний
			                    				cell_back_view.setBackgroundColor(Color.rgb(175,175,175));
			                    			else
			                    				cell_back_view.setBackgroundColor(Color.rgb(236,236,236));                    				
		                    			} else // если в ряду всего два элемента - цвет всегда такой
		                    				cell_back_view.setBackgroundColor(Color.rgb(236,236,236));
		                    			
		    	                    	params.width = (int)exact_width;
		                    			tr.addView(child);
		                			}
		                		}
		                	}
		                }
		            	// Both of these rows go into the nested table next to the lead article,
		            	// not into tl.
		            	second_table.addView(tr);
		        	}

                    RelativeLayout sectionLabel = (RelativeLayout) view.findViewById(R.id.section);
                    TextView sectionName = (TextView) view.findViewById(R.id.sectionName);
                    sectionName.setText(mCategoriesList.get(screen).getTitle());
                    sectionLabel.bringToFront();
		        }
	        }
        }
        return view;
	}
	
	/**
	 * Depth-first walk that recycles the bitmap behind every ImageView with a BitmapDrawable. A
	 * recycled bitmap can no longer be drawn, so this suits only views that are being discarded.
	 */
	public static void recycleImagesFromView(View view) {
		if (view instanceof ImageView) {
			Drawable drawable = ((ImageView) view).getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				bitmapDrawable.getBitmap().recycle();
			}
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				recycleImagesFromView(((ViewGroup) view).getChildAt(i));
			}
		}
	}

    /**
     * List adapter over a list of articles. Position 0 gets the large first-cell layout, and each
     * row's button opens its article.
     */
    static class ArticlesGridRowAdapter__ extends BaseAdapter
    {
        ArrayList<AbstractArticle> mArticles;
        final Context mContext;

        public ArticlesGridRowAdapter__ (ArrayList<AbstractArticle> articles, Context context)
        {
            mArticles = articles; mContext = context;
        }

        /**
         * Swaps the list and notifies the attached views so they redraw.
         */
        public void setArticles (ArrayList<AbstractArticle> articles)
        {
            mArticles = articles;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return mArticles.size();
        }


        @Override
        public Object getItem(int position) {
            return mArticles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemLayout;
            
            // A layout is inflated only when no view is handed back for reuse; a reused view is
            // filled in again below.
            if (convertView == null)
            {
                new View (mContext);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                if (position == 0)
                	// Первый в строке вставляем ту caption новость большую.
                    itemLayout = inflater.inflate(R.layout.grid_item_first, parent, false);  
                else
                	// Остальные маленькие в одну линию
                    itemLayout = inflater.inflate(R.layout.grid_item_usual, parent, false);
            } else {
            	itemLayout = convertView;
            }
            

    		// получаем title, и вставляем
    		TextView title = (TextView) itemLayout.findViewById (R.id.title);
    		title.setText(mArticles.get(position).getTitle());
    		
            final ImageView view = (ImageView) itemLayout.findViewById (R.id.thumbnail);   
	        
            // показываем заставочку если видео
    		if (!mArticles.get(position).getVideoLink().equals("")) {
    			ImageView videoIndicator = (ImageView)itemLayout.findViewById(R.id.video_indicator);
				videoIndicator.setVisibility(View.VISIBLE);
    		} else {
    			// a recycled cell may still show the indicator of the article it held before
    			itemLayout.findViewById(R.id.video_indicator).setVisibility(View.GONE);
    		}
    		
    		TextView dateView = (TextView) itemLayout.findViewById (R.id.date);
    		// When the date's text form differs from the one fixed string, the date is shown as
    		// relative time with minute resolution, switching to absolute dates past one day.
    		// Otherwise the date view is hidden.
    		if (!mArticles.get(position).getDate().toString().equals("Thu Jan 01 03:00:00 GMT+03:00 1970")) {
    			dateView.setText(DateUtils.getRelativeDateTimeString (mContext,
    					mArticles.get(position).getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));   			
    		} else {
    			dateView.setVisibility(View.GONE);
    		}
    		
            Button button = (Button) itemLayout.findViewById(R.id.button1);
            
            // The final position is captured, so a click opens whatever article mArticles holds at
            // that index when the click happens.
            button.setOnClickListener(new OnClickListener() {
            	@Override
                public void onClick(View v) {
                	// При нажатии передаем в экран статьи нужнки Article.
            	    Intent intent = new Intent(mContext, NewArticleActivity.class).putExtra("article", mArticles.get(position));
            	    mContext.startActivity(intent);
                }
            });
            
            button.bringToFront();
            
            return itemLayout;
        }
    }
    
    /**
     * Вьюха пустой клетки
     * 
     * @param parent Parent view
     * @return View заполнитель сетки
     */
    public View getElementEmptyView(ViewGroup parent) {
    	// Inflating against the parent with attachToRoot false gives the view the parent's
    	// layout-params type. Callers pass a TableRow, so they can cast to TableRow.LayoutParams.
    	Context mContext = getActivity();
    	new View (mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.grid_item_empty, parent, false);
    }
    
    /**
     * Заполняет одну ячейку грида.
     * 
     * @param position Position
     * @param parent Parent view
     * @param article Статья
     * @return View одной ячейки грида
     */
    public View getElementView(int position, ViewGroup parent, final AbstractArticle article) {
    	// Builds one grid cell. Index items get their own layout, position 0 gets the large lead
    	// layout, and all other items get the usual small layout. The view is not attached to
    	// parent; the caller adds it.
    	final Context mContext = getActivity();
        View itemLayout;
        Log.w("vesti", "article for position " + position + " is " + article);
        new View (mContext);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (article instanceof Index)
        	// если индекс то вторая вьюшка
        	itemLayout = inflater.inflate(R.layout.grid_item_index, parent, false);
        else if (position == 0)
        	// Первый в строке вставляем ту caption новость большую.
        	itemLayout = inflater.inflate(R.layout.grid_item_first, parent, false);  
        else
        	// Остальные маленькие в одну линию
        	itemLayout = inflater.inflate(R.layout.grid_item_usual, parent, false);

		// получаем title, и вставляем
		TextView title = (TextView) itemLayout.findViewById (R.id.title);
		title.setText (article.getTitle());

		final ImageView view = (ImageView) itemLayout.findViewById (R.id.thumbnail);   
        
        // путь к картинке кладём в contentDescription, грузится она позже
		if (position == 0 || article instanceof Index)	// если первая под нее грузим большую
			view.setContentDescription(article.getImageUrl());
		else 									// если нет под нее маленькую и из базы
			view.setContentDescription(TableImages.getImageFile(article.getThumbnailID()).toString());
		// The video badge is shown only for Article instances with a non-empty video link.
		if (article instanceof Article && !article.getVideoLink().equals("")) {
			ImageView videoIndicator = (ImageView)itemLayout.findViewById(R.id.video_indicator);
			videoIndicator.setVisibility(View.VISIBLE);
		}        
		
		TextView dateView = (TextView) itemLayout.findViewById (R.id.date);
		// Same fixed-string date test as in the row adapter.
		if (!article.getDate().toString().equals("Thu Jan 01 03:00:00 GMT+03:00 1970")) {
			dateView.setText(DateUtils.getRelativeDateTimeString (mContext,
			article.getDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));   			
		} else {
			dateView.setVisibility(View.GONE);
		}
		
        Button button = (Button) itemLayout.findViewById(R.id.button1);
       
        // The article is captured and passed to NewArticleActivity as the "article" extra.
        button.setOnClickListener(new OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// При нажатии передаем в экран статьи нужнки Article.
        	    Intent intent = new Intent(mContext, NewArticleActivity.class).putExtra("article", article);
        	    mContext.startActivity(intent);
            }
        });
        
        button.bringToFront();
        
        return itemLayout;
    }	
	
    /**
     * Drops the bitmaps of the page's tagged images without recycling them; showImagesForScreen
     * loads them again when the page returns. Unlike showImagesForScreen it does not check for a
     * missing child, so the page index must exist.
     */
    void hideImagesInScreen(int screen) {
		View ActiveView = vf.getChildAt(screen);
		TableLayout tl = ((TableLayout)ActiveView.findViewById(R.id.tableView));
		List<View> images = findViewWithTagRecursively(tl , "198");
		for (int i = 0; i < images.size(); i++) {
			ImageView tmpImage = (ImageView)images.get(i);
			tmpImage.setImageBitmap(null);
		}
    }
    
    /**
     * Loads pictures into every ImageView tagged "198" on the page. An index with no page does
     * nothing.
     */
    void showImagesForScreen(int screen) {
        View ActiveView = vf.getChildAt(screen);
        if (ActiveView != null)
        {
			// собираем все картинки с тегом "198"
			List<View> images = findViewWithTagRecursively((TableLayout)ActiveView.findViewById(R.id.tableView), "198");
			for (int i = 0; i < images.size(); i++) {
				ImageView tmpImage = (ImageView)images.get(i);
		        // The first tagged image in layout order, and every image on page 3, are fetched
		        // from the stored URL. All others are decoded from the stored file path.
		        if (i==0 || screen == 3) {
		        	// The main thread may not open a connection, so the picture is fetched in the
		        	// background and set when it arrives.
		        	final ImageView target = tmpImage;
		        	// The main thread may not open a network connection, so the fetch runs in the
		        	// background and onPostExecute sets the result back on the UI thread.
		        	new AsyncTask<String, Void, Bitmap>() {
		        		@Override
		        		protected Bitmap doInBackground(String... link) {
		        			try {
				                URL url = new URL(link[0]);
				                URLConnection connection = url.openConnection();
				                connection.setUseCaches(true);
				                InputStream in = (InputStream) connection.getContent(); 
				                BitmapFactory.Options o = new BitmapFactory.Options();
				                o.inJustDecodeBounds = false;
				                o.inPurgeable = true;
				                // RGB_565 uses two bytes per pixel instead of four, halving memory
				                // use.
				                o.inPreferredConfig= Bitmap.Config.RGB_565;
				                return BitmapFactory.decodeStream(in, null, o);
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// On a bad URL or an I/O error the result is null, and onPostExecute
							// then sets no image.
							return null;
		        		}
		        		@Override
		        		protected void onPostExecute(Bitmap response) {
		        			target.setImageBitmap(response);
		        		}
		        	}.execute(tmpImage.getContentDescription().toString());
		        } else {
		        	try {
		                BitmapFactory.Options o = new BitmapFactory.Options();
		                o.inJustDecodeBounds = false;
		                o.inPurgeable = true;
		                // inSampleSize 2 halves each dimension, so the bitmap holds a quarter of
		                // the pixels. decodeFile returns null if the file cannot be decoded, which
		                // leaves the view empty. An OutOfMemoryError is swallowed the same way.
		                o.inSampleSize=2;
		                Bitmap bitmap = BitmapFactory.decodeFile(tmpImage.getContentDescription().toString() ,o);
		       			tmpImage.setImageBitmap(bitmap);
		        	}
		        	catch (OutOfMemoryError e) {}
		        }
			}  
        }
    }

	/**
	 * Depth-first search that returns matching leaf views in layout order. Only views that are not
	 * ViewGroups are tested, so a tag on a container is never matched. Tags are compared with
	 * equals, so the string "198" matches an equal string tag.
	 */
	public static List<View> findViewWithTagRecursively(ViewGroup root, Object tag)
	{
	    List<View> allViews = new ArrayList<View>();

	    final int childCount = root.getChildCount();
	    for (int i = 0; i < childCount; i++)
	    {
	        final View childView = root.getChildAt(i);

	        if (childView instanceof ViewGroup)
	        {
	            allViews.addAll( findViewWithTagRecursively( (ViewGroup)childView, tag ));
	        }
	        else
	        {
	            final Object tagView = childView.getTag();

	            if (tagView != null) //otherwise tagView.equals(tag) would throw an exception
	            {
	                if (tagView.equals(tag))
	                    allViews.add(childView);
	            }
	        }
	    }

	    return allViews;
	}

	/**
	 * Загружает список категорий
	 */
	private void loadCategories()
	{
		// getNewCategoriesList may throw a parse or I/O error. The error is only printed, and
		// mCategoriesList keeps its old value.
		try {
			mCategoriesList = ((VestiApplication)getActivity().getApplication()).getNewCategoriesList();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Menu rows, one per category. The item ID is the category's own ID, not its position.
	 */
	private static class MenuAdapter extends BaseAdapter {

		// Параметры пукнта
		private CategoriesList mCategories;
		private final Context mContext;
		
		public MenuAdapter(CategoriesList categories,
				Context context)
		{
			mCategories = categories; 
			mContext = context;
		}

		@Override
		public int getCount()
		{
			return mCategories.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return mCategories.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return mCategories.get(position).getID();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
	    	LayoutInflater infalInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View itemLayout;
	    	// A new layout is inflated on every call and convertView is ignored, so the active
	    	// style always follows the current value of currentScreen.
	    	if (currentScreen == position)
	    		itemLayout = infalInflater.inflate(R.layout.v2_menu_item_active, null);
	    	else
	    		itemLayout = infalInflater.inflate(R.layout.v2_menu_item, null);
	    	itemLayout.postInvalidate();
	    	TextView title = (TextView)itemLayout.findViewById(R.id.menu_label);
	    	title.setText(mCategories.get(position).getTitle());
		    return itemLayout;
		}
	}
	
	/**
	 * On NewsLoader.ACTION_UPDATED, reloads the categories, rebuilds every page and jumps to page
	 * 0 without animation. It touches vf, so it must be registered only while the view exists.
	 */
	private class RefreshObserver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (NewsLoader.ACTION_UPDATED.equals(intent.getAction())) {
		    	loadCategories();
		    	FillNewScreens();
		    	vf.setCurrentScreen(0, false);
			}
		}
	}	
	
	/**
	 * Builds one page's view in the background and adds it to the given pager on the UI thread,
	 * loading pictures at once only for page 0. It uses the pager passed to its constructor, not
	 * the fragment's field.
	 */
	public class fillPage extends AsyncTask<String, String, String> {
		private int page;
		private HorizontalPager vf;
		private View view;
		public fillPage(HorizontalPager vf, int page) {
            this.vf = vf;
            this.page = page;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
		@Override
		protected String doInBackground(String... params) {
			view = getScreenView(page);
			return null;
		}
		
		@Override
		protected void onPostExecute(String args) {
			vf.addView(view);
			if (page == 0)
				showImagesForScreen(0);
        }			
	}	
	



}
