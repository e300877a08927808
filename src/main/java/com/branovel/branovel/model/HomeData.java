/*
 * Home screen response: a banner list plus live rooms grouped into hot, football, basketball and
 * other lists.
 */
package com.branovel.branovel.model;

import java.io.Serializable;
import java.util.List;

public class HomeData implements Serializable {
    public List<Banner> banner;
    public Lives anchor;

    public class Lives implements Serializable {
        public List<LiveInfo> hot;
        public List<LiveInfo> football;
        public List<LiveInfo> other;
        public List<LiveInfo> basketball;
    }
}
