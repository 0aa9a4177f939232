package ru.synovia.vesti;

import static org.junit.Assert.assertEquals;

import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithTheThreeBottomItems() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
		assertEquals(3, menu.size());
		assertEquals(R.id.action_vesti, menu.getItem(0).getItemId());
		assertEquals(R.id.action_video, menu.getItem(1).getItemId());
		assertEquals(R.id.action_menu, menu.getItem(2).getItemId());
	}
}
