package com.teldelio.meishidr.checkin;

public class CheckinInfo {
}
