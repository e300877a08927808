/*
 * A RecyclerView holder that carries one data object for its row and finds child views by id. Each
 * lookup is cached in a map, so later calls for the same id skip findViewById.
 */
package com.branovel.branovel.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class DefaultViewHolder extends RecyclerView.ViewHolder{

    Object data;
    Map<Integer, View> views = new HashMap<>();

    public void setData(Object data){
        this.data = data;
    }

    public Object getData(){
        return data;
    }

    public DefaultViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * The Class argument only fixes T for the caller. The cast is unchecked, so a wrong type fails
     * where the result is used, not here.
     */
    public <T> T findViewAs(int id, Class<T> cls){
        View view = views.get(id);
        if(view == null){
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

    public <T> T findViewById(int id){
        View view = views.get(id);
        if(view == null){
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return (T) view;
    }

}
