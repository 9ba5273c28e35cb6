/*
 * Lists question and answer pairs from two parallel string resource arrays in a RecyclerView, and
 * every row opens the same external help page when tapped. setupRecyclerView has to run before
 * loadFaqs, which fills the adapter's own list in place. Both run in onCreate, so the list is
 * filled before the first layout pass.
 */
package com.i2e1.swapp.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.i2e1.swapp.R;
import com.i2e1.swapp.application.AppController;
import com.i2e1.swapp.util.AnalyticsTracker;
import com.i2e1.swapp.util.AppUtils;

import java.util.ArrayList;

public class FrequentlyAskedQuestionActivity extends AppCompatActivity {


    private FaqAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequently_asked_question);
        AnalyticsTracker.getInstance(AppController.getInstance()).setCurrentScreen(FrequentlyAskedQuestionActivity.this, "FAQs");
        setupRecyclerView();
        loadFaqs();
    }

    private void setupRecyclerView() {
        setupToolbar();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvFAQ);
        // The list starts empty; loadFaqs fills the adapter's copy of the reference.
        ArrayList<FaqItem> itemList = new ArrayList<>();
        adapter = new FaqAdapter(this, itemList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("FAQs");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void loadFaqs() {
        // The two arrays are paired by index: question i goes with answer i.
        String[] questions = getResources().getStringArray(R.array.frequently_asked_question);
        String[] answers = getResources().getStringArray(R.array.answers);
        // A length mismatch leaves the list empty and only shows a toast, rather than pairing
        // questions with the wrong answers.
        if (questions.length != answers.length) {
            AppUtils.showToast(FrequentlyAskedQuestionActivity.this, "Question list has some issues");
        } else {
            ArrayList<FaqItem> itemList = new ArrayList<>();
            for (int i = 0; i < questions.length; i++) {
                itemList.add(new FaqItem(questions[i], answers[i]));
            }
            // The adapter's list is cleared and refilled rather than replaced, so the adapter
            // keeps working on the same list object.
            adapter.items.clear();
            adapter.items.addAll(itemList);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Immutable pair of one question and its answer.
     */
    public class FaqItem {
        private String question;
        private String answer;

        public FaqItem(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }

    /**
     * Binds FaqItem entries to rows inflated from layout_faq_item, reading the same list that
     * loadFaqs edits.
     */
    public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

        private ArrayList<FaqItem> items;

        public FaqAdapter(Context context, ArrayList<FaqItem> items) {
            this.items = items;
        }

        @Override
        public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_faq_item, parent, false);
            return new FaqViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FaqViewHolder holder, int position) {
            holder.questionText.setText(items.get(position).getQuestion());
            holder.answerText.setText(items.get(position).getAnswer());
            // Only the last row hides its bottom divider. For example, with 8 items position 7
            // gets INVISIBLE, which still keeps the divider's space.
            holder.dividerBottom.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Every row opens the same help page, whichever question was tapped. If no
                        // app can view it, the exception is caught and a toast is shown.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/faq.html")));
                    } catch (Exception e) {
                        AppUtils.showToast(FrequentlyAskedQuestionActivity.this, "Can't open.");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        /**
         * Looks up the row's views once per inflated row, so binding does no view searching.
         */
        protected class FaqViewHolder extends RecyclerView.ViewHolder {

            private final TextView questionText;
            private final TextView answerText;
            private final View dividerBottom, rootView;

            public FaqViewHolder(View parentView) {
                super(parentView);
                questionText = (TextView) parentView.findViewById(R.id.tvQuestion);
                answerText = (TextView) parentView.findViewById(R.id.tvAnswer);
                dividerBottom = parentView.findViewById(R.id.divider_bottom);
                rootView = parentView.findViewById(R.id.root);
            }
        }
    }
}
