package com.teldelio.meishidr.activity;

public class Activity {
}
