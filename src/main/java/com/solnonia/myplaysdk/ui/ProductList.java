/*
 * Lists the products for a role and sends a tap either to payment or to an explanation. onCreate
 * first copies the serverId and roleId extras into LoginInfo, then fetches the list on a
 * background thread and fills the adapter on the main thread. Tapping an allowed product opens the
 * payment list dialog for its id; otherwise the product's refusal message is shown.
 */
package com.solnonia.myplaysdk.ui;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.business.Product;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Lists the products of the role given by the extras serverId and roleId; an allowed one opens
 * its payment list.
 */
public class ProductList extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra stores null into LoginInfo.
        LoginInfo.setServerId(getIntent().getStringExtra("serverId"));
        LoginInfo.setRoleId(getIntent().getStringExtra("roleId"));
        new AsyncTask<Void, Void, List<Product>>() {
            @Override
            protected List<Product> doInBackground(Void... params) {
                try {
                    return MyplayService.getInstance().getProductList();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    // Null tells onPostExecute that the fetch failed; the error itself is only
                    // printed.
                    return null;
                }
            }
            @Override
            protected void onPostExecute(List<Product> products) {
                if (products == null) {
                    MyplaySdk.getInstance().showAlert(ProductList.this, getString(R.string.getPaymentList_fail));
                } else {
                    // Each row shows Product.toString, which is the product name.
                    setListAdapter(new ArrayAdapter<>(ProductList.this, android.R.layout.simple_list_item_1, products));
                }
            }
        }.execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds Products, so the item at the clicked position casts back to one.
        Product product = (Product) getListAdapter().getItem(position);
        if (product.isAllowed()) {
            MyplaySdk.getInstance().showPaymentListDialog(this, product.getId());
        } else {
            MyplaySdk.getInstance().showAlert(this, product.getUnallowedMsg());
        }
    }
}
