package com.example.nvihelp
