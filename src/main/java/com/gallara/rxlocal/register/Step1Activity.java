/*
 * First registration form. It collects last name, Rx number and date of birth through the form
 * inherited from BasePatientInfoActivity. It then posts them with the chosen location as the
 * step-one request. On success it starts Step2Activity with the registration parcel. The Next menu
 * item triggers loadNext, and the up arrow returns to login. registrationArg, the edit fields,
 * year, month, day and isSecure are all inherited.
 */
package com.gallara.rxlocal.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.gallara.rxlocal.BaseActivity;
import com.gallara.rxlocal.service.RxLocalPostRequest;
import com.gallara.rxlocal.service.RxLocalService;
import com.gallara.rxlocal.service.RxLocalServiceCallback;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonValidationResult;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class Step1Activity extends BasePatientInfoActivity {

    /**
     * The key under which the list screens pass the chosen location's JSON object string.
     */
    public static final String LOCATION_INTENT_EXTRA = "locationJsonString";

    /**
     * Intent extra key for the registration data.
     */
    public static final String REGISTRATION_ARG_KEY = "registrationArg";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_step1);
        // Runs after setContentView so the inherited interface setup works on a layout that is
        // already in place.
        super.inflateInterface();

        showHomeAsUp();
        getSupportActionBar().setSubtitle(R.string.your_rx_information);
        isSecure = false;
    }

    @Override
    protected void onInformationValidated(JSONObject result) {
        Intent i = new Intent(this, Step2Activity.class);
        i.putExtra(REGISTRATION_ARG_KEY, registrationArg);
        startActivity(i);
    }

    private void loadNext() {
        boolean canContinue = Validate();

        if (canContinue) {
            registrationArg.lastName = editLastName.getText().toString();

            // convert to integer
            try {
                // Input that is not numeric or does not fit an int, such as "12a" or "9999999999",
                // throws here. canContinue becomes false and nothing is sent.
                registrationArg.rxNumber = Integer.parseInt(editRxNumber
                        .getText().toString());
            } catch (NumberFormatException e) {
                // set validation to error
                canContinue = false;
            }

            if (canContinue) {

                // Clearing the calendar and then setting only the date, in GMT, gives midnight
                // UTC. dateOfBirth then carries no time of day and no local offset. Calendar.set
                // takes a zero-based month, so month 0, day 15, year 1980 gives 15 January 1980
                // 00:00 GMT.
                Calendar c = Calendar.getInstance(TimeZone
                        .getTimeZone("GMT"));
                c.clear();
                c.set(year, month, day);

                registrationArg.dateOfBirth = c.getTimeInMillis();

                RxLocalPostRequest task = new RxLocalPostRequest(this,
                        registrationArg.getStep1Payload().toString(),
                        new RxLocalServiceCallback() {
                            @Override
                            public void onComplete(Object json) {
                                // onError is empty, so a rejected step one shows nothing new and
                                // the user stays on this form.
                                onInformationValidated((JSONObject) json);
                            }

                            @Override
                            public void onError(JsonValidationResult result) {

                            }
                        });

                // The request runs asynchronously. The callback fires later, after loadNext has
                // returned.
                task.execute(RxLocalService.REGISTER_STEP1);

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Next button
        MenuItem mi = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.next)
                .setIcon(R.drawable.ic_next);
        MenuItemCompat.setShowAsAction(mi,
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Next item was added with the id Menu.NONE. Any id other than the up arrow therefore
        // falls to default and triggers loadNext.
        switch (item.getItemId()) {
            case android.R.id.home:
                goHome(HomeType.Login);
                break;

            default:
                loadNext();
                break;
        }

        return true;
    }
}
