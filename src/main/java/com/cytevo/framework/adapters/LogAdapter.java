/*
 * Shows a changelog as a list where each string entry chooses its own row kind. Entries beginning
 * "HEADER_" become date and version header rows. All other entries become change rows: a typed,
 * tinted badge plus text. getItemViewType and onBindViewHolder test the same prefix, so the holder
 * class made in onCreateViewHolder always matches the cast in onBindViewHolder. setList must
 * supply the list; until then getItemCount reports zero.
 */
package com.cytevo.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTENT = 1;

    private ArrayList<String> logList;
    /**
     * Parses the fixed day/month/year form stored in header entries. The parsed date is then shown
     * in the device's own date format.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private Context context;

    public LogAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept, not copied, and the whole view is redrawn, so later changes to it need
     * another setList or notify call.
     */
    public void setList(ArrayList<String> logList) {
        this.logList = logList;
        notifyDataSetChanged();
    }

    public class ViewHolders extends RecyclerView.ViewHolder {

        public TextView version_type, ver_text;
        String item;

        public ViewHolders(View itemView) {
            super(itemView);
            version_type = itemView.findViewById(R.id.version_type);
            ver_text = itemView.findViewById(R.id.ver_text);
        }

    }

    public class ViewHoldersHeader extends RecyclerView.ViewHolder {

        public TextView version, ver_num;
        String item;

        public ViewHoldersHeader(View itemView) {
            super(itemView);
            version = itemView.findViewById(R.id.version);
            ver_num = itemView.findViewById(R.id.ver_num);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.framework_adapter_log_header_view, parent, false);
            return new ViewHoldersHeader(v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.framework_adapter_log_view, parent, false);
        return new ViewHolders(v);
    }

    @Override
    public int getItemViewType(int position) {

        // Called only for positions below getItemCount, so logList is non-null here.
        if (getItem(position).startsWith("HEADER_"))
            return TYPE_HEADER;
        return TYPE_CONTENT;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String item = getItem(position);

        if (item.startsWith("HEADER_")) {
            ViewHoldersHeader holderH = (ViewHoldersHeader) holder;
            holderH.item = item;
            // A header such as "HEADER_dd/MM/yyyy|1.2" yields ["dd/MM/yyyy", "1.2"]. Each header
            // must contain a '|', or versions[1] is out of range.
            String[] versions = item.replace("HEADER_", "").split("\\|");
            Date date = null;
            try {
                date = sdf.parse(versions[0]);
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                holderH.version.setText(dateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holderH.ver_num.setText(versions[1]);
        } else {
            ViewHolders holderC = (ViewHolders) holder;
            holderC.item = item;
            // A row such as "CONTENT_TYPE_FIXED|Crash on start" yields ["TYPE_FIXED", "Crash on
            // start"]. The entry needs a '|' or bugs[1] is out of range.
            String[] bugs = item.replace("CONTENT_", "").split("\\|");
            // Each known type sets both the label text and the badge tint. A type not listed here
            // gets an empty label and no tint.
            if (bugs[0].equals("TYPE_ADDED")) {
                holderC.version_type.setText(context.getResources().getText(R.string.framework_log_added));
                changeColor(holderC.version_type, R.color.framework_log_added);
            } else if (bugs[0].equals("TYPE_CHANGED")) {
                holderC.version_type.setText(context.getResources().getText(R.string.framework_log_changed));
                changeColor(holderC.version_type, R.color.framework_log_changed);
            } else if (bugs[0].equals("TYPE_DEPRECATED")) {
                holderC.version_type.setText(context.getResources().getText(R.string.framework_log_deprecated));
                changeColor(holderC.version_type, R.color.framework_log_deprecated);
            } else if (bugs[0].equals("TYPE_REMOVED")) {
                holderC.version_type.setText(context.getResources().getText(R.string.framework_log_removed));
                changeColor(holderC.version_type, R.color.framework_log_removed);
            } else if (bugs[0].equals("TYPE_FIXED")) {
                holderC.version_type.setText(context.getResources().getText(R.string.framework_log_fixed));
                changeColor(holderC.version_type, R.color.framework_log_fixed);
            } else if (bugs[0].equals("TYPE_SECURITY")) {
                holderC.version_type.setText(context.getResources().getText(R.string.framework_log_security));
                changeColor(holderC.version_type, R.color.framework_log_security);
            } else if (bugs[0].equals("TYPE_NEXT_ANNOUNCEMENT")) {
                holderC.version_type.setText(context.getResources().getText(R.string.framework_log_next_announcement));
                changeColor(holderC.version_type, R.color.framework_log_next_announcement);
            } else if (bugs[0].equals("TYPE_ATTENTION")) {
                holderC.version_type.setText(context.getResources().getText(R.string.framework_log_next_attention));
                changeColor(holderC.version_type, R.color.framework_log_next_attention);
            } else {
                holderC.version_type.setText("");
                // Clearing the tint matters because holders are recycled and would otherwise keep
                // the badge colour of the row they last showed.
                DrawableCompat.setTintList(holderC.version_type.getBackground().mutate(), null);
            }

            holderC.ver_text.setText(bugs[1]);
        }
    }

    private String getItem(int position) {
        return logList.get(position);
    }

    /**
     * mutate() gives this view its own drawable state, so tinting one badge does not recolour
     * other views that share the same background resource.
     */
    private void changeColor(TextView textView, int color) {
        Drawable newDrawable = textView.getBackground().mutate();
        DrawableCompat.setTint(newDrawable, ContextCompat.getColor(context, color));
    }

    @Override
    public int getItemCount() {
        // Zero rows before setList has been called.
        if (logList == null) return 0;
        return logList.size();
    }

}
