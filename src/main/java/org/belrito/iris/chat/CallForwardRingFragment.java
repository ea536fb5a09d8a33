/*
 * Lets the user pick how many rings pass before an unanswered call is forwarded, from a
 * single-choice list running from MIN_RINGS to MAX_RINGS. A row's position maps to a count as
 * MIN_RINGS plus the position, and a tap writes the whole setting at once. Both reads and writes
 * end in show, which refreshes the held setting, so the active flag and forward number from the
 * server go back unchanged with the new count.
 */
package org.belrito.iris.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.belrito.android.xsilibrary.ServiceNodes;
import com.belrito.android.xsilibrary.core.ForwardingSetting;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import it.vodafone.android.smart.business.communication.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The number of rings before a call that is not answered is forwarded ("call_fwd_id", no-answer
 * forwarding by default): read from the XSI server and saved as soon as one is picked.
 */
public class CallForwardRingFragment extends XsiFragment {

    public static final String TAG = "CallForwardRingFragment";

    /** The ring counts the server accepts. */
    private static final int MIN_RINGS = 2;
    private static final int MAX_RINGS = 20;

    private int forwardType;
    private String path;
    private final ForwardingSetting setting = new ForwardingSetting();
    private ListView listView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        forwardType = (getArguments() != null) ? getArguments().getInt("call_fwd_id", ServiceNodes.CALL_FORWARDING_NO_ANSWER)
                : ServiceNodes.CALL_FORWARDING_NO_ANSWER;
        path = "services/" + ServiceNodes.nodeNameFor(forwardType);
        statusView = view.findViewById(R.id.settings_status);
        listView = view.findViewById(R.id.settings_list);
        List<String> items = new ArrayList<>();
        // Builds 19 rows, for 2 through 20 rings inclusive.
        for (int rings = MIN_RINGS; rings <= MAX_RINGS; rings++) {
            items.add(getString(R.string.call_forward_ring_item, rings));
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, items));
        listView.setOnItemClickListener((parent, item, position, id) -> {
            // For example, the first row (position 0) saves 2 rings and the last (position 18)
            // saves 20.
            setting.setNumberOfRings(MIN_RINGS + position);
            write(path, new XsiXmlBuilder().callForwardingXml(forwardType, setting), this::show);
        });

        initToolbar();
        setupToolbar(getString(R.string.call_forward_ring_title), null, null, null, null);
        load();
    }

    @Override
    void load() {
        read(path, this::show);
    }

    /** Checks the ring count the server holds; the rest of the setting is kept to be saved with it. */
    private void show(String xml, Throwable error) {
        if (!canShow(error)) {
            return;
        }
        Map<String, String> fields = XsiSettings.fields(xml, ServiceNodes.nodeNameFor(forwardType));
        String number = fields.get("forwardToPhoneNumber");
        setting.setActive(Boolean.parseBoolean(fields.get("active")));
        setting.setPhoneNumber(TextUtils.isEmpty(number) ? null : number);
        String rings = fields.get("numberOfRings");
        // A missing count becomes 0, which maps to no row.
        setting.setNumberOfRings(TextUtils.isEmpty(rings) ? 0 : Integer.parseInt(rings));
        // For example, 5 rings checks position 3, while 0 rings gives -2 and the choice is
        // cleared.
        int position = setting.getNumberOfRings() - MIN_RINGS;
        if (position >= 0 && position < listView.getCount()) {
            listView.setItemChecked(position, true);
        } else {
            // Clearing keeps a check from an earlier reply from staying on screen.
            listView.clearChoices();
        }
    }
}
