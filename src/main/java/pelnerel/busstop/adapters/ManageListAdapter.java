/*
 * Lists assessment sessions as rows with the form title, supervisor, start time and an optional
 * driver line. Form titles come from DatabaseHelper by form id. The driver name is read by loading
 * the saved session from its stored object path through SaveAssessment and taking the detail whose
 * id is operators_name. The showDetails flag picks one of two modes. When it is false, rows also
 * show the location and the row at ManageAssessment.selectedPosition is highlighted. When it is
 * true, neither is done. All lookups run inside getView, so binding a row can cost a database
 * query and a file load.
 */
package pelnerel.busstop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.busstop.manage.R;

import java.util.ArrayList;

import pelnerel.busstop.ManageAssessment;
import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.SupervisorDetails;
import pelnerel.busstop.utilities.DatabaseHelper;
import pelnerel.busstop.utilities.SaveAssessment;

public class ManageListAdapter extends BaseAdapter {

    private Context context;
    private DatabaseHelper dbHelper;
    private ArrayList<AssessmentSession> sessions;
    private boolean showDetails;

    /**
     * showDetails arrives as a boxed Boolean and is unboxed into the primitive field, so passing
     * null throws NullPointerException here.
     */
    public ManageListAdapter(Context context, ArrayList<AssessmentSession> sessions, DatabaseHelper dbHelper, Boolean showDetails) {
        this.context = context;
        this.sessions = sessions;
        this.dbHelper = dbHelper;
        this.showDetails = showDetails;
    }

    /**
     * Falls back to the text Untitled Form when the database has no form for the id.
     */
    String getFormTitle(int formId) {
        AssessmentForm form = dbHelper.getAssessmentForm(formId);
        if (form == null) return "Untitled Form";
        return  form.getTitle();
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ManageViewHolder holder;
        // The inflater is fetched from the context's system service on every call, even when a
        // recycled row makes it unneeded.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // Passing the parent with false lets the row take the parent's layout parameters
            // without attaching it; the list attaches the row itself.
            convertView = inflater.inflate(R.layout.managelist_row_item, parent, false);
            holder = new ManageViewHolder();
            holder.formTitle = (TextView) convertView.findViewById(R.id.tv_formTitle);
            holder.supervisorName = (TextView) convertView.findViewById(R.id.tvSupervisorName);
            holder.driverDetails = (TextView) convertView.findViewById(R.id.tvDriverDetails);
            holder.date = (TextView) convertView.findViewById(R.id.tvDate);
            convertView.setTag(holder);
        }
        else {
            holder = (ManageViewHolder) convertView.getTag();
        }

        holder.formTitle.setText(getFormTitle(sessions.get(position).getFormId()));

        // Only sessions with a saved object path get a driver line; the others hide it with GONE.
        if(sessions.get(position).getObject_path() != null){
            holder.driverDetails.setVisibility(View.VISIBLE);
            // The text is cleared first so a recycled row does not show the previous session's
            // driver when no operators_name detail is found.
            holder.driverDetails.setText("");
            AssessmentSession localSession = SaveAssessment.loadData(context, sessions.get(position).getObject_path());
            // A failed load gives an empty list, so the driver line stays visible and empty.
            ArrayList<SupervisorDetails> supervisorDetailsArrayList = localSession != null ? localSession.getSupervisorDetails() : new ArrayList<SupervisorDetails>();
            // The loop does not stop at a match, so if several details have the operators_name id,
            // the last one wins.
            for (SupervisorDetails supervisorDetails : supervisorDetailsArrayList) {
                if (supervisorDetails.getDetailId().equalsIgnoreCase("operators_name")) {
                    holder.driverDetails.setText("Driver -" + supervisorDetails.getDetailValue());
                }
            }

        }else{
            holder.driverDetails.setVisibility(View.GONE);
        }



        holder.supervisorName.setText("Supervisor -" + sessions.get(position).getSupervisor_name());
        holder.date.setText(sessions.get(position).getStartTime());

        //Show the Task location
        if (!showDetails) {
            // The location view is looked up here rather than when the holder is built, so in
            // details mode the holder's location field stays unset.
            holder.location = (TextView) convertView.findViewById(R.id.tvLocation);

            holder.location.setText("(" + sessions.get(position).getLocation() + ")");
        }



        //Highlight the selected row
        if (!showDetails) {
            // The selected row gets the light blue color and every other row is reset to white,
            // which clears highlights left on recycled rows; in details mode the background is
            // left untouched.
            if (position == ManageAssessment.selectedPosition) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.android_blue_light));
            }
            else {
                convertView.setBackgroundResource(android.R.color.white);
            }
        }



        return convertView;
    }

    class ManageViewHolder {

        TextView formTitle;
        TextView supervisorName;
        TextView date;
        TextView location;
        TextView driverDetails;
    }
}
