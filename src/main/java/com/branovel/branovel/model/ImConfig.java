/*
 * Chat configuration: a list of history messages and a notice string.
 */
package com.branovel.branovel.model;

import com.branovel.branovel.model.im.ImMessage;

import java.io.Serializable;
import java.util.List;

public class ImConfig implements Serializable {
    public List<ImMessage> history;
    public String notice;
}
