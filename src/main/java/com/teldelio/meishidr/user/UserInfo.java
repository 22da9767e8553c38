package com.teldelio.meishidr.user;

public class UserInfo {
}
