/*
 * Activity that only runs StatActivity's onCreate, adding no layout or behaviour.
 */
package com.teldelio.meishidr.main.profile;

import android.os.Bundle;

import common.framework.activity.stat.StatActivity;

public class ProfileInfoActivity extends StatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	}
	
}
