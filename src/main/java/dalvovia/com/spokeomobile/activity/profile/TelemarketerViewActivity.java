/*
 * Shows one number's telemarketer profile: onCreate reads the number from the intent extras into
 * TelemarketerViewModel, attaches observers, then asks the view model to load the details. Each
 * observed value fills its view and makes it visible, so sections stay as the layout sets them
 * until their data arrives. The formatted number kept by the phone observer is passed to the
 * comments adapter.
 */
package dalvovia.com.spokeomobile.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.viewmodel.TelemarketerViewModel;

/**
 * Telemarketer profile for the number in the phone_number extra: the company and caller type
 * reported for it, people's comments and similar numbers, all from one info request. Tapping a
 * similar number opens its own profile.
 */
public class TelemarketerViewActivity extends BaseActivity {

    private TelemarketerViewModel viewModel;

    private TextView numberView;
    private TextView companyView;
    private TextView typeView;
    private RecyclerView commentsList;
    private RecyclerView similarList;

    /**
     * Starts empty, which is what the comments adapter receives if comments are shown before any
     * number has been formatted.
     */
    private String formattedNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telemarketer_view);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        numberView = findViewById(R.id.telemarketer_view_number);
        companyView = findViewById(R.id.telemarketer_view_company);
        typeView = findViewById(R.id.telemarketer_view_type);
        commentsList = findViewById(R.id.telemarketer_view_comments);
        similarList = findViewById(R.id.telemarketer_view_similar);
        commentsList.setLayoutManager(new LinearLayoutManager(this));
        similarList.setLayoutManager(new LinearLayoutManager(this));

        viewModel = ViewModelProviders.of(this).get(TelemarketerViewModel.class);
        viewModel.loadPhoneNumber(getIntent().getExtras());
        // The phone observer is registered before the comments observer, so when LiveData delivers
        // stored values on start, formattedNumber is set before the comments adapter is built.
        observeViewModel();
        // Observers do not run until the activity starts, so the number is read directly from the
        // LiveData here.
        viewModel.loadTelemarketer(this, viewModel.getPhoneNumber().getValue());
    }

    private void observeViewModel() {
        viewModel.getPhoneNumber().observe(this, phone -> {
            // A null number leaves the previous text and formattedNumber unchanged.
            if (phone != null) {
                formattedNumber = PhoneFormatUtils.formatIfPhoneNumber(phone);
                numberView.setText(formattedNumber);
            }
        });

        viewModel.getCompany().observe(this, company -> {
            companyView.setText(getString(R.string.telemarketer_view_company, company));
            companyView.setVisibility(View.VISIBLE);
        });

        viewModel.getType().observe(this, type -> {
            typeView.setText(getString(R.string.telemarketer_view_type, type));
            typeView.setVisibility(View.VISIBLE);
        });

        viewModel.getComments().observe(this, comments -> {
            // A new adapter is set for each comments list, using the number formatted at that
            // moment.
            commentsList.setAdapter(new CommentsAdapter(comments, formattedNumber));
            commentsList.setVisibility(View.VISIBLE);
        });

        viewModel.getSimilarTelemarketers().observe(this, telemarketers -> {
            // Tapping a similar number starts another instance of this screen with that item's
            // getFirst() value as phone_number, stacked on this one.
            similarList.setAdapter(new SimilarTelemarketersAdapter(telemarketers, item -> {
                Intent intent = new Intent(this, TelemarketerViewActivity.class);
                intent.putExtra("phone_number", item.getFirst());
                startActivity(intent);
            }));
            similarList.setVisibility(View.VISIBLE);
        });
    }

    @Override
    protected String getScreenName() {
        return "TelemarketerView";
    }
}
