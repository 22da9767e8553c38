package com.teldelio.meishidr.event;

public class EventInfo {
}
