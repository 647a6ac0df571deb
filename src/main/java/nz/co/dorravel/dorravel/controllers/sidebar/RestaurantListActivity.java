/*
 * Shows the pick-up restaurants as a plain text list and, on a tap, starts the loading screen with
 * that restaurant's token. The list is built once in onCreate and read by the adapter by position,
 * so row positions line up with the click handler's index.
 */
package nz.co.dorravel.dorravel.controllers.sidebar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import nz.co.dorravel.dorravel.controllers.login.LoadingActivity;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;

public class RestaurantListActivity extends AppCompatActivity {

	private final RestaurantAdapter adapter = new RestaurantAdapter();

	private List<Restaurant.BasicDetails> restaurants;

	@Override protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		final ListView view = new ListView(this);
		setContentView(view);
		// Filled before the adapter is attached, since getCount reads the list's size as soon as
		// the list view asks for rows.
		this.restaurants = Restaurant.retrievePickUpRestaurants(this);
		view.setAdapter(this.adapter);
		view.setOnItemClickListener((parent,itemView,position,id ) -> {
			final Intent intent = new Intent(this, LoadingActivity.class);
			// The receiving activity is handed the token under the plain key "token".
			intent.putExtra("token", this.restaurants.get(position).token);
			startActivity(intent);
		});
	}

	public class RestaurantAdapter extends BaseAdapter {

		@Override public int getCount(){
			return restaurants.size();
		}

		@Override public Object getItem(final int position){
			return null;
		}

		@Override public long getItemId(final int position){
			return 0;
		}

		@Override public View getView(final int position,final View convertView,final ViewGroup parent){
			final View view;
			if (convertView == null){
				final LayoutInflater inflater = getLayoutInflater();
				// A platform single-line layout whose text view has the id android.R.id.text1,
				// which is looked up below.
				view = inflater.inflate(android.R.layout.simple_list_item_1,parent,false);
			} else {
				view = convertView;
			}
			final TextView textView = view.findViewById(android.R.id.text1);
			textView.setText(restaurants.get(position).name);
			return view;
		}
	}
}
