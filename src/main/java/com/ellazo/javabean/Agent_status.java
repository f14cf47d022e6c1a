/*
 * Holds one agent's queue number and raw status string, and turns that string into a
 * CallQueueStatus enum and a coloured, localised label. getStatusEnum matches the raw text against
 * the STATUS_QUEUE_ constants ignoring case. getStatusDesc then maps the resulting enum to a
 * string resource and a colour resource, and colours the whole label. Inside this class the name
 * CallQueueStatus means the nested enum, not the package-level class of the same name, because a
 * member type shadows it.
 */
package com.ellazo.javabean;

import android.content.Context;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import ng.stn.app.enterprise.R;

/**
 * 坐席状态信息
 */
public class Agent_status {
    /**
     * 在班
     */
    public static final String CALLQUEUE_OP_LOGGEDIN = "LOGGED_IN";
    /**
     * 停班
     */
    public static final String CALLQUEUE_OP_LOGGEDOUT = "LOGGED_OUT";
    /**
     * 未就绪
     */
    public static final String CALLQUEUE_OP_NOTREADY = "NOT_READY";
    /**
     * 就绪
     */
    public static final String CALLQUEUE_OP_READY = "READY";
    /**
     * 休息
     */
    public static final String STATUS_QUEUE_BREAK = "Break";
    /**
     * 停班(未登录)
     */
    public static final String STATUS_QUEUE_LOGGEDOUT = "LOGGED_OUT";
    /**
     * 吃饭
     */
    public static final String STATUS_QUEUE_LUNCH = "Lunch";
    /**
     * 未就绪
     */
    public static final String STATUS_QUEUE_NOTREADY = "NOT_READY";
    /**
     * 离线
     */
    public static final String STATUS_QUEUE_OFFLINE = "Offline";
    /**
     * 其他通话
     */
    public static final String STATUS_QUEUE_OTHERCALL = "Other Call";
    /**
     * 排队呼叫
     */
    public static final String STATUS_QUEUE_QUEUECALL = "Queue Call";
    /**
     * 就绪
     */
    public static final String STATUS_QUEUE_READY = "READY";
    /**
     * 通话结束后的处理
     */
    public static final String STATUS_QUEUE_WRAPUP = "Wrap-up";
    /**
     * 话务坐席号
     */
    private String queue_number;
    /**
     * 话务坐席状态<br>
     * {@link Agent_status#STATUS_QUEUE_QUEUECALL },
     * {@link Agent_status#STATUS_QUEUE_OTHERCALL },
     * {@link Agent_status#STATUS_QUEUE_WRAPUP },
     * {@link Agent_status#STATUS_QUEUE_BREAK },
     * {@link Agent_status#STATUS_QUEUE_LUNCH },
     * {@link Agent_status#STATUS_QUEUE_LOGGEDOUT },
     * {@link Agent_status#STATUS_QUEUE_OFFLINE },
     * {@link Agent_status#STATUS_QUEUE_READY },
     * {@link Agent_status#STATUS_QUEUE_NOTREADY }
     */
    private String status;
    public String getQueue_number() {
        return queue_number;
    }
    /**
     * Raw server text, possibly null; getStatusEnum gives the normalised value.
     */
    public String getStatus() {
        return status;
    }
    /**
     * 获取状态描述(带颜色)
     */
    public SpannableString getStatusDesc(Context mContext) {
        // Any status outside the nine known strings, null included, arrives here as
        // CALLQUEUE_STATUS_NONE.
        final CallQueueStatus statusEnum = getStatusEnum();
        int textId = R.string.queue_status_none;
        // Blue stays as the colour for OTHERCALL and QUEUECALL, the two cases that set only the
        // text.
        int textColor = R.color.status_text_color_blue;
        // Colours by group: green for ready, red for logged out, orange for break, lunch, not
        // ready and wrap-up, and gray for offline and unknown.
        switch (statusEnum) {
            case CALLQUEUE_STATUS_READY:
                textId = R.string.queue_status_ready;
                textColor = R.color.status_text_color_green;
                break;
            case CALLQUEUE_STATUS_BREAK:
                textId = R.string.queue_status_break;
                textColor = R.color.status_text_color_orange;
                break;
            case CALLQUEUE_STATUS_LOGGEDOUT:
                textId = R.string.queue_status_loggedout;
                textColor = R.color.status_text_color_red;
                break;
            case CALLQUEUE_STATUS_LUNCH:
                textId = R.string.queue_status_lunch;
                textColor = R.color.status_text_color_orange;
                break;
            case CALLQUEUE_STATUS_NOTREADY:
                textId = R.string.queue_status_notready;
                textColor = R.color.status_text_color_orange;
                break;
            case CALLQUEUE_STATUS_OFFLINE:
                textId = R.string.queue_status_offline;
                textColor = R.color.status_text_color_gray;
                break;
            case CALLQUEUE_STATUS_OTHERCALL:
                textId = R.string.queue_status_othercall;
                break;
            case CALLQUEUE_STATUS_QUEUECALL:
                textId = R.string.queue_status_queuecall;
                break;
            case CALLQUEUE_STATUS_WRAPUP:
                textId = R.string.queue_status_wrapup;
                textColor = R.color.status_text_color_orange;
                break;
            // default covers any constant without its own case, giving the none text in gray.
            case CALLQUEUE_STATUS_NONE:
            default:
                textId = R.string.queue_status_none;
                textColor = R.color.status_text_color_gray;
                break;
        }
        // The resource text is copied into a builder so a span can be attached; mContext must be
        // non-null.
        final SpannableStringBuilder builder = new SpannableStringBuilder(mContext.getString(textId));
        // An empty label skips the span, because Android rejects a zero-length span flagged
        // SPAN_EXCLUSIVE_EXCLUSIVE.
        if (!TextUtils.isEmpty(builder)) {
            // Context.getColor resolves the colour resource to an ARGB value for the span.
            final ForegroundColorSpan span = new ForegroundColorSpan(mContext.getColor(textColor));
            builder.setSpan(span, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Returns a SpannableString copy holding the builder's text and its span.
        return new SpannableString(builder);
    }
    /**
     * Checks the constants in a fixed order with equalsIgnoreCase, so "wrap-up" maps to WRAPUP and
     * "logged_out" maps to LOGGEDOUT. equalsIgnoreCase(null) is false, so a null status stays
     * NONE.
     */
    public CallQueueStatus getStatusEnum(){
        CallQueueStatus status_enum = CallQueueStatus.CALLQUEUE_STATUS_NONE;
        if(STATUS_QUEUE_QUEUECALL.equalsIgnoreCase(status)){
            status_enum = CallQueueStatus.CALLQUEUE_STATUS_QUEUECALL;
        }else if (STATUS_QUEUE_OTHERCALL.equalsIgnoreCase(status)){
            status_enum = CallQueueStatus.CALLQUEUE_STATUS_OTHERCALL;
        }else if(STATUS_QUEUE_WRAPUP.equalsIgnoreCase(status)){
            status_enum = CallQueueStatus.CALLQUEUE_STATUS_WRAPUP;
        }else if(STATUS_QUEUE_BREAK.equalsIgnoreCase(status)){
            status_enum = CallQueueStatus.CALLQUEUE_STATUS_BREAK;
        }else if(STATUS_QUEUE_LUNCH.equalsIgnoreCase(status)){
            status_enum = CallQueueStatus.CALLQUEUE_STATUS_LUNCH;
        }else if(STATUS_QUEUE_LOGGEDOUT.equalsIgnoreCase(status)){
            status_enum = CallQueueStatus.CALLQUEUE_STATUS_LOGGEDOUT;
        }else if(STATUS_QUEUE_OFFLINE.equalsIgnoreCase(status)){
            status_enum = CallQueueStatus.CALLQUEUE_STATUS_OFFLINE;
        }else if(STATUS_QUEUE_READY.equalsIgnoreCase(status)){
            status_enum = CallQueueStatus.CALLQUEUE_STATUS_READY;
        }else if(STATUS_QUEUE_NOTREADY.equalsIgnoreCase(status)){
            status_enum = CallQueueStatus.CALLQUEUE_STATUS_NOTREADY;
        }
        return status_enum;
    }
    public void setQueue_number(String queue_number) {
        this.queue_number = queue_number;
    }
    /**
     * Only this raw string is kept; the enum and the label are recomputed from it on every call.
     */
    public void setStatus(String status) {
        this.status = status;
    }
    /**
     *话务坐席状态<br>
     * <li>{@link CallQueueStatus#CALLQUEUE_STATUS_QUEUECALL}</li>
     * <li>{@link CallQueueStatus#CALLQUEUE_STATUS_OTHERCALL}</li>
     * <li>{@link CallQueueStatus#CALLQUEUE_STATUS_WRAPUP}</li>
     * <li>{@link CallQueueStatus#CALLQUEUE_STATUS_BREAK}</li>
     * <li>{@link CallQueueStatus#CALLQUEUE_STATUS_LUNCH}</li>
     * <li>{@link CallQueueStatus#CALLQUEUE_STATUS_LOGGEDOUT}</li>
     * <li>{@link CallQueueStatus#CALLQUEUE_STATUS_OFFLINE}</li>
     * <li>{@link CallQueueStatus#CALLQUEUE_STATUS_READY}</li>
     * <li>{@link CallQueueStatus#CALLQUEUE_STATUS_NOTREADY}</li>
     */
    public enum CallQueueStatus {
        /**
         * 未获取到
         */
        CALLQUEUE_STATUS_NONE,
        /**
         *排队
         */
        CALLQUEUE_STATUS_QUEUECALL,
        /**
         *其他通话
         */
        CALLQUEUE_STATUS_OTHERCALL,
        /**
         *通话接待结束后的处理
         */
        CALLQUEUE_STATUS_WRAPUP,
        /**
         *休息
         */
        CALLQUEUE_STATUS_BREAK,
        /**
         *吃饭
         */
        CALLQUEUE_STATUS_LUNCH,
        /**
         *停班
         */
        CALLQUEUE_STATUS_LOGGEDOUT,
        /**
         *离线
         */
        CALLQUEUE_STATUS_OFFLINE,
        /**
         *就绪
         */
        CALLQUEUE_STATUS_READY,
        /**
         *未就绪
         */
        CALLQUEUE_STATUS_NOTREADY
    }
}
