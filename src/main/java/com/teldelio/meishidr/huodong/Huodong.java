package com.teldelio.meishidr.huodong;

public class Huodong {
}
