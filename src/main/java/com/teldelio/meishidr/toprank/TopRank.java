package com.teldelio.meishidr.toprank;

public class TopRank {
}
