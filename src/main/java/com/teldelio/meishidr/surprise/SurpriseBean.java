package com.teldelio.meishidr.surprise;

public class SurpriseBean {
}
