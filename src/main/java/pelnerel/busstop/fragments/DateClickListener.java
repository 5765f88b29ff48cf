/*
 * Opens a date picker when a Date question's answer field is tapped. It holds the question context
 * (options, form question list, index, date option list and owning builder), which the
 * DateSetListener it creates later passes to QuestionFormBuilder.saveDateAnswer.
 */
package pelnerel.busstop.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

class DateClickListener implements View.OnClickListener {

    final Context context;
    final ArrayList formQuestions;
    final int questionIndex;
    final ArrayList options;
    final ArrayList dateOptions;
    final QuestionFormBuilder owner;

    DateClickListener(QuestionFormBuilder owner, Context context, ArrayList options, ArrayList formQuestions, int questionIndex, ArrayList dateArray) {
        this.owner = owner;
        this.context = context;
        this.options = options;
        this.formQuestions = formQuestions;
        this.questionIndex = questionIndex;
        this.dateOptions = dateArray;
    }

    @Override
    public void onClick(final View view) {
        final TextView editText = (TextView) view;
        // The type is read from the owner's currentQuestion at click time, not fixed when this
        // listener was made, so a Time question (which gets this same listener) opens no picker.
        if (owner.currentQuestion.getQuesType().equals("Date")) {
            // The picker opens on today's date, and this same Calendar goes to the set listener,
            // which overwrites its year, month and day with the pick.
            final Calendar myCalendar = Calendar.getInstance();

            DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(this, myCalendar, editText);

            new DatePickerDialog(context, dateSetListener, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }


}
