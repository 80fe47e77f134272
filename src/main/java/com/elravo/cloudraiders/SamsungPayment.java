package com.elravo.cloudraiders;

//-----------------------------------------------------------------------------------
public class SamsungPayment
{
	
};// SamsungClass
