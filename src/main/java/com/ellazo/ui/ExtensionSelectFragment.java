package com.ellazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.contacts.HttpClient;
import app.contacts.PbxApi;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * Picks a PBX extension: lists the extensions from the PBX and gives the one tapped back to the
 * screen that started the host, as extras id, extension_number and name with RESULT_OK. The
 * ring-group, virtual-receptionist and call-queue pickers list their kind the same way.
 */
public class ExtensionSelectFragment extends Fragment implements HttpClient.ResponseListener, AdapterView.OnItemClickListener {
    final List<JSONObject> items = new ArrayList<>();
    ArrayAdapter<String> adapter;

    /** Asks the PBX for the list; the answer holds it under listKey(). */
    void request() {
        PbxApi.getExtensions(new HttpClient.RequestContext(PbxApi.ApiAction.PBX_EXTENSIONS), "1", "100", null, this);
    }

    String listKey() {
        return "extensions";
    }

    static String label(JSONObject item) {
        String name = item.optString("name", item.optString("first_name") + " " + item.optString("last_name"));
        return item.optString("extension_number") + " " + name.trim();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        request();
        return list;
    }

    @Override
    public void onSuccess(HttpClient.RequestContext context, Request request, int code, Headers headers, String body) {
        final Activity activity = getActivity();
        try {
            JSONArray array = new JSONObject(body).getJSONArray(listKey());
            final List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                rows.add(array.getJSONObject(i));
            }
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items.addAll(rows);
                        for (JSONObject row : rows) {
                            adapter.add(label(row));
                        }
                    }
                });
            }
        } catch (JSONException e) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        new AlertDialog.Builder(activity)
                                .setMessage("Could not read the list from the PBX.")
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        request();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                });
            }
        }
    }

    @Override
    public void onFailure(HttpClient.RequestContext context, Request request, String error) {
    }

    @Override
    public void onProgress(HttpClient.RequestContext context, String url, long done, long total) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject item = items.get(position);
        Intent data = new Intent();
        data.putExtra("id", item.optString("id"));
        data.putExtra("extension_number", item.optString("extension_number"));
        data.putExtra("name", label(item));
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
