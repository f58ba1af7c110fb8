package com.privalia.outputdesklib.listeners;

import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.database.models.TicketOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces the stored operators and the name and photo caches with the operator list.
 * Reply: {"type":"GOL","operators":[operator...]}.
 */
public class OperatorListListener implements OnMessageFilter, OnMessageListener {
    private final String type;

    public OperatorListListener(String type) {
        this.type = type;
    }

    @Override
    public boolean messageAccept(JSONObject jsonObject) {
        return type.equals(jsonObject.optString("type"));
    }

    @Override
    public void messageReceived(JSONObject jsonObject) {
        JSONArray operators = jsonObject.optJSONArray("operators");
        if (operators == null)
            return;
        OutputDesk outputDesk = OutputDesk.getInstance();
        DatabaseAdapter.getInstance().deleteAllOperators();
        TicketOperator.clearAllNames();
        TicketOperator.clearAllOperatorIdandNames();
        TicketOperator.clearAllPhotonames();
        for (int i = 0; i < operators.length(); i++) {
            try {
                TicketOperator operator = new TicketOperator();
                operator.bind(operators.getJSONObject(i));
                operator.save();
                TicketOperator.addOperaotorIdAndNames(operator.operatorid, operator.username);
                TicketOperator.addOperatorNames(operator.username);
                TicketOperator.addPhotoName(operator.operatorid, operator.photo);
                // The own record carries the signature when the sign-in reply had none.
                if (operator.operatorid.equals(outputDesk.user_id) && outputDesk.signature.isEmpty())
                    outputDesk.signature = operator.signature;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        outputDesk.sendBroadCast("desk_refresh_tikcetlist");
    }
}
