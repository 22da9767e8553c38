package com.teldelio.meishidr.food;

public class Food {
}
