/*
 * Lists the restaurant's pick-up messages under a leading "None" row and, on a tap, opens an SMS
 * app addressed to the user's phone with the chosen text prefilled. Restaurant and user come only
 * from intent extras.
 */
package nz.co.dorravel.dorravel.controllers.order_details;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import nz.co.dorravel.dorravel.controllers.elements.SectionedBaseAdapter;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.users.User;

public class MessageSelectionActivity extends AppCompatActivity {
  public static final String RESTAURANT = "restaurant";
  public static final String USER = "user";

  private final MessagesAdapter adapter = new MessagesAdapter();
  private Restaurant restaurant;
  private User user;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ListView listView = new ListView(this);
    setContentView(listView);

    restaurant = (Restaurant) getIntent().getSerializableExtra(RESTAURANT);
    user = (User) getIntent().getSerializableExtra(USER);
    listView.setAdapter(adapter);
    // Row positions are offset by one: position 0 is "None" and sends an empty body, and position
    // n uses pickupMessages at n-1, so position 2 reads index 1.
    listView.setOnItemClickListener((parent, view, position, id) -> {
      String message;
      if (position == 0) {
        message = "";
      } else {
        message = restaurant.pickupMessages.get(position - 1);
      }
      itemClicked(message);
    });
  }

  /**
   * One section whose row count is the number of messages plus one for the "None" row.
   */
  private class MessagesAdapter extends SectionedBaseAdapter{
    @Override
    protected int numberOfSections() {
      return 1;
    }

    @Override
    protected int numberOfRowsInSection(int index) {
      return restaurant.pickupMessages.size() + 1;
    }

    @Override
    protected View getView(int section, int position, View convertView, ViewGroup parent) {
      // Reuses a recycled row when one is given, inflating the platform's one-line item otherwise.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent,false);
      }
      TextView textView = convertView.findViewById(android.R.id.text1);
      if (position == 0) {
        textView.setText("None");
      } else {
        textView.setText(restaurant.pickupMessages.get(position - 1));
      }
      return convertView;
    }
  }

  private void itemClicked(String text) {
    // Strips every non-digit, so "(01) 234-5" becomes "012345" before it forms the sms URI.
    String phone = user.phone.replaceAll("\\D", "");
    Uri uri = Uri.fromParts("sms", phone, null);
    Intent smsIntent = new Intent(Intent.ACTION_VIEW, uri);
    smsIntent.putExtra("sms_body", text);
    // When no installed app handles the SMS intent, an alert is shown and this screen stays open.
    if (smsIntent.resolveActivity(getPackageManager()) != null) {
      startActivity(smsIntent);
      finish();
    } else {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setTitle("Error");
      alertBuilder.setMessage("No SMS apps are available on this device");
      alertBuilder.setNeutralButton(android.R.string.ok, null);
      alertBuilder.show();
    }
  }
}
