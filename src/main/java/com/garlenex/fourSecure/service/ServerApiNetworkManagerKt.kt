package com.garlenex.fourSecure.service
