package com.ellatro.virtualcard;
