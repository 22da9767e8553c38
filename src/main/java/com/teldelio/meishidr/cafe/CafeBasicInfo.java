package com.teldelio.meishidr.cafe;

public class CafeBasicInfo {
}
