package com.teldelio.meishidr.medal;

public class Medal {
}
