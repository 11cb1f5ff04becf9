/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.jv.falcon.pro.service.task;

public class GetTimelineTask {
}
