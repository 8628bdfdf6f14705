package online.evderex.tv;
